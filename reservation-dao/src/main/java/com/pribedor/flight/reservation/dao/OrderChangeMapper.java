/*
 * Runtime-generated MyBatis-Plus mapper with the standard single-table CRUD calls for OrderChange
 * rows.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.OrderChange;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderChangeMapper extends BaseMapper<OrderChange> {
}
