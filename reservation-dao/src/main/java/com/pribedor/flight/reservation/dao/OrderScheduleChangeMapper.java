/*
 * MyBatis-Plus mapper for OrderScheduleChange rows; it declares nothing beyond the inherited CRUD
 * calls.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.OrderScheduleChange;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderScheduleChangeMapper extends BaseMapper<OrderScheduleChange> {
}
