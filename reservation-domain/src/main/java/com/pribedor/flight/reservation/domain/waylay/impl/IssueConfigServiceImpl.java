package com.pribedor.flight.reservation.domain.waylay.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.IssueConfigMapper;
import com.pribedor.flight.reservation.domain.waylay.IIssueConfigService;
import com.pribedor.flight.reservation.entity.IssueConfig;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 出票配置表 服务实现类
 * </p>
 *
 */
@Service
public class IssueConfigServiceImpl extends ServiceImpl<IssueConfigMapper, IssueConfig> implements IIssueConfigService {

}
