/*
 * Lists the passengers of one business number with a single equality query over the inherited
 * MyBatis-Plus service.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderPassengerMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.entity.OrderPassenger;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 乘机人表 服务实现类
 * </p>
 *
 */
@Service
public class OrderPassengerServiceImpl extends MPJBaseServiceImpl<OrderPassengerMapper, OrderPassenger> implements IOrderPassengerService {

    @Override
    public List<OrderPassenger> getByBizNo(String bizNo) {
        // Rows come back unsorted; an unknown business number yields an empty list.
        LambdaQueryWrapper<OrderPassenger> wrapper = new LambdaQueryWrapper<OrderPassenger>().eq(OrderPassenger::getBizNo, bizNo);
        List<OrderPassenger> list = list(wrapper);
        return list;
    }
}
