package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;

/**
 * 订单票价供给服务接口
 */
public interface IOrderTicketPriceSupplierService extends MPJBaseService<OrderTicketPriceSupplier> {


}
