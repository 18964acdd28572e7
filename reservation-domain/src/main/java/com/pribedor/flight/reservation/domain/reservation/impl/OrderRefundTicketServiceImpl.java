package com.pribedor.flight.reservation.domain.reservation.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderRefundTicketMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundTicketService;
import com.pribedor.flight.reservation.entity.OrderRefundTicket;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 每个退款单的出票详情表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRefundTicketServiceImpl extends MPJBaseServiceImpl<OrderRefundTicketMapper, OrderRefundTicket> implements IOrderRefundTicketService {

}
