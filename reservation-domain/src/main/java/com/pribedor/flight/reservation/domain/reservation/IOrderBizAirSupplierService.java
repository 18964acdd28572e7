package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;

/**
 * 订单业务供给服务接口
 */
public interface IOrderBizAirSupplierService extends MPJBaseService<OrderBizAirSupplier> {


}
