package com.pribedor.flight.reservation.domain.reservation.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderRefundProductMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundProductService;
import com.pribedor.flight.reservation.entity.OrderRefundProduct;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 退款子产品表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRefundProductServiceImpl extends MPJBaseServiceImpl<OrderRefundProductMapper, OrderRefundProduct> implements IOrderRefundProductService {

}
