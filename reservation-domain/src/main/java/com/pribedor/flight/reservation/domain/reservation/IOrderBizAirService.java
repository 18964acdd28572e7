/*
 * Persistence service for OrderBizAir rows that adds a lookup by business number and an
 * order-number lookup filtered by status to inherited join-capable CRUD.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import java.util.List;

/**
 * 订单业务服务接口
 */
public interface IOrderBizAirService extends MPJBaseService<OrderBizAir> {

    OrderBizAir getByBizNo(String bizNo);

    List<OrderBizAir> getOrderBizAirByOrderNo(String orderNo, OrderStatusEnum orderStatus);
}
