package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderRefundTicket;

/**
 * 订单退票服务接口
 */
public interface IOrderRefundTicketService extends MPJBaseService<OrderRefundTicket> {

}
