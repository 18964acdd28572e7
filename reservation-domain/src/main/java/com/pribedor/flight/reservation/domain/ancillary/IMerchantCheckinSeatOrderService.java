package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;

/**
 * 商户值机选座订单服务接口
 */
public interface IMerchantCheckinSeatOrderService extends IService<MerchantCheckinSeatOrder> {

}
