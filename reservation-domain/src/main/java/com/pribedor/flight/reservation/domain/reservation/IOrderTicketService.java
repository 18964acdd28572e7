/*
 * Persistence service for order tickets that adds a list lookup of tickets by business number to
 * inherited join-capable CRUD.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderTicket;

import java.util.List;

/**
 * 订单票据服务接口
 */
public interface IOrderTicketService extends MPJBaseService<OrderTicket> {

    List<OrderTicket> getTicketByBizNo(String bizNo);
}
