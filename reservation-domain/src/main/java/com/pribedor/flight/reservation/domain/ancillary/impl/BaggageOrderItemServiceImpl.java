package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderItemService;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 行李订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class BaggageOrderItemServiceImpl extends ServiceImpl<BaggageOrderItemMapper, BaggageOrderItem> implements IBaggageOrderItemService {

}
