/*
 * Runtime-generated MyBatis-Plus mapper with the standard single-table CRUD calls for OrderRemark
 * rows.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.OrderRemark;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderRemarkMapper extends BaseMapper<OrderRemark> {
}
