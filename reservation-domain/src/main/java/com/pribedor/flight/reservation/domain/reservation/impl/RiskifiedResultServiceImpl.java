/*
 * Provides create, read, update and delete operations for result rows purely through the inherited
 * MyBatis-Plus ServiceImpl, which Spring wires to its mapper. It adds no methods of its own.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.RiskifiedResultMapper;
import com.pribedor.flight.reservation.domain.reservation.IRiskifiedResultService;
import com.pribedor.flight.reservation.entity.RiskifiedResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 拒单信息结果表 服务实现类
 * </p>
 *
 */
@Service
public class RiskifiedResultServiceImpl extends ServiceImpl<RiskifiedResultMapper, RiskifiedResult> implements IRiskifiedResultService {
    private static final Logger log = LoggerFactory.getLogger(RiskifiedResultServiceImpl.class);
}
