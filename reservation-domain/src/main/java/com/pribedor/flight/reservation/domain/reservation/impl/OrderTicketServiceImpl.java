/*
 * Fetches every ticket row that shares a business number, through the list query inherited from
 * the join-capable MyBatis-Plus service base class.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderTicketMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.entity.OrderTicket;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 票单数据表 服务实现类
 * </p>
 *
 */
@Service
public class OrderTicketServiceImpl extends MPJBaseServiceImpl<OrderTicketMapper, OrderTicket> implements IOrderTicketService {

    @Override
    public List<OrderTicket> getTicketByBizNo(String bizNo) {
        // Matches on equality only and applies no ordering. An unmatched number yields an empty
        // list.
        List<OrderTicket> tickets = this.list(new LambdaQueryWrapper<OrderTicket>()
                .eq(OrderTicket::getBizNo, bizNo)
        );
        return tickets;
    }

}
