/*
 * Adds join-capable CRUD for flight rows and one query that returns OrderGeneral rows, not
 * flights, for issued orders whose latest departure falls within a time window.
 */
package com.pribedor.flight.reservation.dao;

import com.github.yulichang.base.MPJBaseMapper;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.time.LocalDateTime;
import java.util.List;

/**
 * getAlreadyDepartureFlight tests MAX(dep_time_db) against [start, end): flights at 10:00 and
 * 18:00 match a 12:00–20:00 window but not an 08:00–12:00 one.
 */
@Mapper
public interface OrderFlightMapper extends MPJBaseMapper<OrderFlight> {

    /**
     * Issued AzGo orders whose last flight departed in [start, end), i.e. orders completed in that window.
     */
    @Select("SELECT g.* FROM t_order_general g"
            + " WHERE g.az_trace_id IS NOT NULL AND g.meta LIKE '%Azgo%' AND g.issued_time IS NOT NULL"
            + " AND g.order_no IN (SELECT f.order_no FROM t_order_flight f GROUP BY f.order_no"
            + " HAVING MAX(f.dep_time_db) >= #{start} AND MAX(f.dep_time_db) < #{end})")
    List<OrderGeneral> getAlreadyDepartureFlight(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);
}
