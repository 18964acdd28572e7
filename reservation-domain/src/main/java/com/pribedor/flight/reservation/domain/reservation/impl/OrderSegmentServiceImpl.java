/*
 * Lists the segments of one flight id, ordered by primary key, using the inherited MyBatis-Plus
 * service.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderSegmentMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.OrderSegment;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 主子段表 服务实现类
 * </p>
 *
 */
@Service
public class OrderSegmentServiceImpl extends MPJBaseServiceImpl<OrderSegmentMapper, OrderSegment> implements IOrderSegmentService {

    @Override
    public List<OrderSegment> getSegmentsByFlightId(String flightId) {
        // Sorting by id returns segments in row id order, e.g. ids 7, 3 come back as 3, 7; an
        // unknown flight id gives an empty list.
        LambdaQueryWrapper<OrderSegment> wrapper = new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getFlightId, flightId).orderByAsc(OrderSegment::getId);
        List<OrderSegment> list = list(wrapper);
        return list;
    }

}
