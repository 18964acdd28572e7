/*
 * MPJBaseMapper-based mapper for InsuranceOrderItem rows, adding mybatis-plus-join queries to the
 * standard CRUD calls.
 */
package com.pribedor.flight.reservation.dao;

import com.github.yulichang.base.MPJBaseMapper;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface InsuranceOrderItemMapper extends MPJBaseMapper<InsuranceOrderItem> {
}
