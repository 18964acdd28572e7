package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderRefundMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundService;
import com.pribedor.flight.reservation.entity.OrderRefund;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 退款主表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRefundServiceImpl extends ServiceImpl<OrderRefundMapper, OrderRefund> implements IOrderRefundService {

}
