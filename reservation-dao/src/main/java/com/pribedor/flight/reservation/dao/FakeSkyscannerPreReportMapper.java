/*
 * Records pre-report rows and counts one day's pre-reports per cid through a join to
 * t_order_general on order number.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.FakeSkyscannerPreReport;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

/**
 * In clickInfo, pre-reports with no matching t_order_general row drop out; three rows for cid A
 * and one for B give (A,3) and (B,1).
 */
@Mapper
public interface FakeSkyscannerPreReportMapper extends BaseMapper<FakeSkyscannerPreReport> {

    /**
     * Both timestamps come from the database's NOW(), not from Java-side fill; the int result is
     * the inserted row count.
     */
    @Insert("INSERT INTO fake_skyscanner_pre_report (order_no, fake, create_time, update_time)"
            + " VALUES (#{orderNo}, #{fake}, NOW(), NOW())")
    int record(@Param("orderNo") String orderNo, @Param("fake") int fake);

    /**
     * Pre-reports of one day (date as yyyy-MM-dd) counted per cid of their orders.
     */
    @Select("SELECT g.cid AS cid, COUNT(*) AS count FROM fake_skyscanner_pre_report p"
            + " JOIN t_order_general g ON g.order_no = p.order_no"
            + " WHERE DATE(p.create_time) = #{date} GROUP BY g.cid")
    List<SkyscannerCidClickInfo> clickInfo(@Param("date") String date);
}
