/*
 * MPJBaseMapper-based mapper for OrderTicketPrice rows, adding join queries to the standard CRUD
 * calls.
 */
package com.pribedor.flight.reservation.dao;

import com.github.yulichang.base.MPJBaseMapper;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrderTicketPriceMapper extends MPJBaseMapper<OrderTicketPrice> {
}
