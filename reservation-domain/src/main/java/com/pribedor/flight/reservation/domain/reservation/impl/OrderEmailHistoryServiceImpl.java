package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderEmailHistoryMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderEmailHistoryService;
import com.pribedor.flight.reservation.entity.OrderEmailHistory;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 预留单邮件log表 服务实现类
 * </p>
 *
 */
@Service
public class OrderEmailHistoryServiceImpl extends ServiceImpl<OrderEmailHistoryMapper, OrderEmailHistory> implements IOrderEmailHistoryService {

}
