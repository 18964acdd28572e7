/*
 * Runtime-generated MyBatis-Plus mapper with the standard single-table CRUD calls for
 * ExtraOrderItem rows.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExtraOrderItemMapper extends BaseMapper<ExtraOrderItem> {
}
