/*
 * Persistence service for ticket prices that returns a single price row for a business number and
 * passenger type.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;

/**
 * 订单票价服务接口
 */
public interface IOrderTicketPriceService extends MPJBaseService<OrderTicketPrice> {

    OrderTicketPrice getTicketPrice(String bizNo, String passengerType);

}
