package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderActionMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderActionService;
import com.pribedor.flight.reservation.entity.OrderAction;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 预留单actionstatus表 服务实现类
 * </p>
 *
 */
@Service
public class OrderActionServiceImpl extends ServiceImpl<OrderActionMapper, OrderAction> implements IOrderActionService {

}
