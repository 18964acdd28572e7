/*
 * MPJBaseMapper-based mapper for OrderContact rows, adding join queries to the standard CRUD
 * calls.
 */
package com.pribedor.flight.reservation.dao;

import com.github.yulichang.base.MPJBaseMapper;
import com.pribedor.flight.reservation.entity.OrderContact;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderContactMapper extends MPJBaseMapper<OrderContact> {
}
