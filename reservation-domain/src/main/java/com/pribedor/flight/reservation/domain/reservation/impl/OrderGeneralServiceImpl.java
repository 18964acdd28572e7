/*
 * Pages through issued orders whose first flight has not yet departed. A join query pairs each
 * order's number and issue time with that flight's departure time and maps the result into a
 * combined row type.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.pribedor.flight.reservation.dao.OrderGeneralMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderGeneralWithFlight;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 订单主表 服务实现类
 * </p>
 *
 */
@Service
public class OrderGeneralServiceImpl extends MPJBaseServiceImpl<OrderGeneralMapper, OrderGeneral> implements IOrderGeneralService {

    @Override
    public List<OrderGeneralWithFlight> listIssuedWithFlight(int page, int pageSize) {
        // Taken once per call, so every row is compared with the same instant.
        LocalDateTime now = LocalDateTime.now();
        // Flight sequence 1 keeps only the first flight, giving one row per order, and ge keeps
        // departures at or after now. Paging is zero-based: page 2 with pageSize 20 gives LIMIT 20
        // OFFSET 40.
        MPJLambdaWrapper<OrderGeneral> wrapper = new MPJLambdaWrapper<OrderGeneral>()
                .selectAs(OrderGeneral::getOrderNo, OrderGeneralWithFlight::getOrderNo)
                .selectAs(OrderGeneral::getIssuedTime, OrderGeneralWithFlight::getIssuedTime)
                .selectAs(OrderFlight::getDepTimeDb, OrderGeneralWithFlight::getDepartureTime)
                .leftJoin(OrderFlight.class, OrderFlight::getOrderNo, OrderGeneral::getOrderNo)
                .eq(OrderGeneral::getOrderStatus, OrderStatusEnum.ISSUED.getGeneralOrderCode())
                .eq(OrderFlight::getFlightSequence, 1)
                .ge(OrderFlight::getDepTimeDb, now)
                .last(String.format("LIMIT %d OFFSET %d", pageSize, page * pageSize));

        // selectJoinList maps each selected alias onto the matching property of the combined row
        // class.
        return baseMapper.selectJoinList(OrderGeneralWithFlight.class, wrapper);
    }
}
