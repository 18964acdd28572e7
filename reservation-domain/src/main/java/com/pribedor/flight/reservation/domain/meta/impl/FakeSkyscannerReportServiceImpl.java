/*
 * Implements the report service as a Spring bean that passes each record call, with its order
 * number, fake flag and request JSON, to the mapper and returns the mapper's int result unchanged.
 */
package com.pribedor.flight.reservation.domain.meta.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.FakeSkyscannerReportMapper;
import com.pribedor.flight.reservation.domain.meta.FakeSkyscannerReportService;
import com.pribedor.flight.reservation.entity.FakeSkyscannerReport;

import org.springframework.stereotype.Service;

@Service
public class FakeSkyscannerReportServiceImpl extends ServiceImpl<FakeSkyscannerReportMapper, FakeSkyscannerReport>
        implements FakeSkyscannerReportService {

    @Override
    public int record(String orderNo, int fake, String requestJson) {
        return baseMapper.record(orderNo, fake, requestJson);
    }
}
