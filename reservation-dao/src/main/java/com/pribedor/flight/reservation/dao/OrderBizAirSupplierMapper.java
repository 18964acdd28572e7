/*
 * MPJBaseMapper-based mapper for OrderBizAirSupplier rows, adding mybatis-plus-join queries to the
 * standard CRUD calls.
 */
package com.pribedor.flight.reservation.dao;

import com.github.yulichang.base.MPJBaseMapper;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderBizAirSupplierMapper extends MPJBaseMapper<OrderBizAirSupplier> {
}
