package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;

/**
 * 商户保险订单服务接口
 */
public interface IMerchantInsuranceOrderService extends IService<MerchantInsuranceOrder> {

}
