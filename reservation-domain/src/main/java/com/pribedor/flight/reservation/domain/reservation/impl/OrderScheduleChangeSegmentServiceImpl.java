package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderScheduleChangeSegmentMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderScheduleChangeSegmentService;
import com.pribedor.flight.reservation.entity.OrderScheduleChangeSegment;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 改期子行程表 服务实现类
 * </p>
 *
 */
@Service
public class OrderScheduleChangeSegmentServiceImpl extends ServiceImpl<OrderScheduleChangeSegmentMapper, OrderScheduleChangeSegment> implements IOrderScheduleChangeSegmentService {

}
