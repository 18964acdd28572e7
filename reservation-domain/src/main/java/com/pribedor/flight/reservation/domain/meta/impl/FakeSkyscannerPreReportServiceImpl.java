/*
 * Implements the pre-report service on MyBatis-Plus ServiceImpl. Recording and the click-info
 * lookup pass straight to the mapper, while the date query builds conditions on creation time.
 */
package com.pribedor.flight.reservation.domain.meta.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.FakeSkyscannerPreReportMapper;
import com.pribedor.flight.reservation.domain.meta.FakeSkyscannerPreReportService;
import com.pribedor.flight.reservation.entity.FakeSkyscannerPreReport;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;

import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FakeSkyscannerPreReportServiceImpl extends ServiceImpl<FakeSkyscannerPreReportMapper, FakeSkyscannerPreReport>
        implements FakeSkyscannerPreReportService {

    @Override
    public int record(String orderNo, int fake) {
        return baseMapper.record(orderNo, fake);
    }

    @Override
    public List<FakeSkyscannerPreReport> findByDate(LocalDate start, LocalDate end) {
        LambdaQueryWrapper<FakeSkyscannerPreReport> queryWrapper = new LambdaQueryWrapper<>();
        // Either bound may be null, which drops that side of the range; with both null, the query
        // returns every row.
        if (start != null) {
            queryWrapper.ge(FakeSkyscannerPreReport::getCreateTime, start);
        }
        if (end != null) {
            // This makes the end date inclusive: for an end of the 5th, the limit becomes before
            // midnight starting the 6th, so rows created at any time on the 5th match.
            queryWrapper.lt(FakeSkyscannerPreReport::getCreateTime, end.plusDays(1));
        }
        return list(queryWrapper);
    }

    @Override
    public List<SkyscannerCidClickInfo> findClickInfo(String date) {
        return baseMapper.clickInfo(date);
    }
}
