package com.pribedor.flight.reservation.domain.reservation.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderBizAirSupplierMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 子订单内供应商关系单据 服务实现类
 * </p>
 *
 */
@Service
public class OrderBizAirSupplierServiceImpl extends MPJBaseServiceImpl<OrderBizAirSupplierMapper, OrderBizAirSupplier> implements IOrderBizAirSupplierService {



}
