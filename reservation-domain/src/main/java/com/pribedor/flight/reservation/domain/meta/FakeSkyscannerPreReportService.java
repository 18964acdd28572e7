/*
 * Declares a MyBatis-Plus service over pre-report entities. It adds recording by order number and
 * fake flag, a creation-date range query, and a lookup of cid click info for a date string.
 */
package com.pribedor.flight.reservation.domain.meta;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.FakeSkyscannerPreReport;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;

import java.time.LocalDate;
import java.util.List;

/**
 * 伪造Skyscanner预请求上报服务
 */
public interface FakeSkyscannerPreReportService extends IService<FakeSkyscannerPreReport> {

    /**
     * 记录
     */
    int record(String orderNo, int fake);

    /**
     * 区间查询
     */
    List<FakeSkyscannerPreReport> findByDate(LocalDate start, LocalDate end);

    List<SkyscannerCidClickInfo> findClickInfo(String date);
}
