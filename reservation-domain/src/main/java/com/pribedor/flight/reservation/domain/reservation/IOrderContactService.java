/*
 * Persistence service for order contacts that adds a single-row lookup by business number to
 * inherited CRUD.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderContact;

/**
 * 订单联系服务接口
 */
public interface IOrderContactService extends MPJBaseService<OrderContact> {

    OrderContact getByBizNo(String bizNo);

}
