/*
 * Looks up the ticket-price row for one passenger under one business number, using the inherited
 * MyBatis-Plus service methods with a lambda query wrapper.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderTicketPriceMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 票面价格表 服务实现类
 * </p>
 *
 */
@Service
public class OrderTicketPriceServiceImpl extends MPJBaseServiceImpl<OrderTicketPriceMapper, OrderTicketPrice> implements IOrderTicketPriceService {

    @Override
    public OrderTicketPrice getTicketPrice(String passengerId, String bizNo) {

        // Both equality conditions are ANDed. getOne returns null when nothing matches and by
        // default throws when more than one row matches.
        OrderTicketPrice orderTicketPrice = this.getOne(new LambdaQueryWrapper<OrderTicketPrice>()
                .eq(OrderTicketPrice::getPassengerId, passengerId)
                .eq(OrderTicketPrice::getBizNo, bizNo));
        return orderTicketPrice;
    }
}
