/*
 * Gives order history log rows standard MyBatis-Plus create, read, update and delete operations
 * through the inherited service, with no custom queries added.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderHistoryLogMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderHistoryLogService;
import com.pribedor.flight.reservation.entity.OrderHistoryLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 订单历史log表 服务实现类
 * </p>
 *
 */
@Service
public class OrderHistoryLogServiceImpl extends ServiceImpl<OrderHistoryLogMapper, OrderHistoryLog> implements IOrderHistoryLogService {
    private static final Logger log = LoggerFactory.getLogger(OrderHistoryLogServiceImpl.class);

}
