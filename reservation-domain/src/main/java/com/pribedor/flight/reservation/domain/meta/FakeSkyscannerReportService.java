package com.pribedor.flight.reservation.domain.meta;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.FakeSkyscannerReport;

/**
 * 伪造Skyscanner上报服务
 */
public interface FakeSkyscannerReportService extends IService<FakeSkyscannerReport> {

    /**
     * 记录
     */
    int record(String orderNo, int fake, String requestJson);
}
