/*
 * Persistence service for order segments that adds a list lookup of segments by flight ID to
 * inherited join-capable CRUD.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderSegment;

import java.util.List;

/**
 * 订单段服务接口
 */
public interface IOrderSegmentService extends MPJBaseService<OrderSegment> {

    List<OrderSegment> getSegmentsByFlightId(String flightId);
}
