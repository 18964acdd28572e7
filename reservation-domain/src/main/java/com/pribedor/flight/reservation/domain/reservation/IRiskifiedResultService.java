package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.RiskifiedResult;

/**
 * 风险决策结果服务接口
 */
public interface IRiskifiedResultService extends IService<RiskifiedResult> {

}
