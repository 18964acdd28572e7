package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderScheduleChangeMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderScheduleChangeService;
import com.pribedor.flight.reservation.entity.OrderScheduleChange;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 改期请求主表 服务实现类
 * </p>
 *
 */
@Service
public class OrderScheduleChangeServiceImpl extends ServiceImpl<OrderScheduleChangeMapper, OrderScheduleChange> implements IOrderScheduleChangeService {

}
