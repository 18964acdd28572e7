package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.OrderRemarkMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderRemarkService;
import com.pribedor.flight.reservation.entity.OrderRemark;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 订单message信息表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRemarkServiceImpl extends ServiceImpl<OrderRemarkMapper, OrderRemark> implements IOrderRemarkService {

}
