package com.pribedor.flight.reservation.domain.reservation.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderTicketPriceSupplierMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceSupplierService;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 供应商票面价格表 服务实现类
 * </p>
 *
 */
@Service
public class OrderTicketPriceSupplierServiceImpl extends MPJBaseServiceImpl<OrderTicketPriceSupplierMapper, OrderTicketPriceSupplier> implements IOrderTicketPriceSupplierService {

}
