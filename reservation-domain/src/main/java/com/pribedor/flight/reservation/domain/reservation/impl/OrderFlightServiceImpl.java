/*
 * Lists the itinerary flights of one business number, in departure order, through a single
 * MyBatis-Plus query.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderFlightMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.entity.OrderFlight;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 主行程表 服务实现类
 * </p>
 *
 */
@Service
public class OrderFlightServiceImpl extends MPJBaseServiceImpl<OrderFlightMapper, OrderFlight> implements IOrderFlightService {

    @Override
    public List<OrderFlight> getFlightByBizNo(String bizNo) {
        // Ascending departure time puts the earliest flight first, so callers can treat index 0 as
        // the outbound leg.
        LambdaQueryWrapper<OrderFlight> wrapper = new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getBizNo, bizNo).orderByAsc(OrderFlight::getDepTime);
        List<OrderFlight> list = list(wrapper);
        return list;
    }
}
