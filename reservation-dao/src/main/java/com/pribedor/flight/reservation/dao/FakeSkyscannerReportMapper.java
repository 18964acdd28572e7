/*
 * Inserts report rows that hold an order number, an int flag and the request JSON, on top of the
 * inherited CRUD calls.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.FakeSkyscannerReport;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface FakeSkyscannerReportMapper extends BaseMapper<FakeSkyscannerReport> {

    /**
     * create_time and update_time both take the database's NOW(); the result is the affected row
     * count.
     */
    @Insert("INSERT INTO fake_skyscanner_report (order_no, fake, request_json, create_time, update_time)"
            + " VALUES (#{orderNo}, #{fake}, #{requestJson}, NOW(), NOW())")
    int record(@Param("orderNo") String orderNo, @Param("fake") int fake, @Param("requestJson") String requestJson);
}
