/*
 * Persistence service for order passengers that returns all passengers under one business number
 * as a list.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderPassenger;

import java.util.List;

/**
 * 订单乘客服务接口
 */
public interface IOrderPassengerService extends MPJBaseService<OrderPassenger> {

    List<OrderPassenger> getByBizNo(String bizNo);

}
