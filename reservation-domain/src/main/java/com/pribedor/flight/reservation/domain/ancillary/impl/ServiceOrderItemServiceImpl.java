package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IServiceOrderItemService;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class ServiceOrderItemServiceImpl extends ServiceImpl<ServiceOrderItemMapper, ServiceOrderItem> implements IServiceOrderItemService {

}
