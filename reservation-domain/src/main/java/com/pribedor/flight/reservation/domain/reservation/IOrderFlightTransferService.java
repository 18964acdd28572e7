/*
 * Persistence service for flight transfer rows that adds two list lookups, one by flight ID and
 * one by order number, to inherited join-capable CRUD.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;

import java.util.List;

/**
 * 订单航班中转服务接口
 */
public interface IOrderFlightTransferService extends MPJBaseService<OrderFlightTransfer> {

    List<OrderFlightTransfer> getFlightTransferByFlightId(String flightId);

    List<OrderFlightTransfer> getFlightTransferByOrderNumber(String orderNumber);
}
