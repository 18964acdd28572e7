package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderService;
import com.pribedor.flight.reservation.entity.BaggageOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 行李订单表 服务实现类
 * </p>
 *
 */
@Service
public class BaggageOrderServiceImpl extends ServiceImpl<BaggageOrderMapper, BaggageOrder> implements IBaggageOrderService {

}
