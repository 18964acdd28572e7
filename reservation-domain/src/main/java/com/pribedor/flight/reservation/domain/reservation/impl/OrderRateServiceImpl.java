package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderRateMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderRateService;
import com.pribedor.flight.reservation.entity.OrderRate;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 支付结算表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRateServiceImpl extends ServiceImpl<OrderRateMapper, OrderRate> implements IOrderRateService {

}
