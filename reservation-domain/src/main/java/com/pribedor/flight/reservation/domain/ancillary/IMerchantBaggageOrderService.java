package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;

/**
 * 商户行李订单服务接口
 */
public interface IMerchantBaggageOrderService extends IService<MerchantBaggageOrder> {

}
