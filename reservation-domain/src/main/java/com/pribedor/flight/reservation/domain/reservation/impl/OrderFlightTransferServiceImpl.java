/*
 * Lists transfer rows either for one flight or for a whole order. Both queries sort by transfer
 * step, so each list reads in connection order.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderFlightTransferMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 主行程中转信息表 服务实现类
 * </p>
 *
 */
@Service
public class OrderFlightTransferServiceImpl extends MPJBaseServiceImpl<OrderFlightTransferMapper, OrderFlightTransfer> implements IOrderFlightTransferService {

    @Override
    public List<OrderFlightTransfer> getFlightTransferByFlightId(String flightId) {
        // Returns the transfers of one flight id sorted by transfer step ascending, e.g. steps 2,
        // 1 come back as 1, 2; no match gives an empty list.
        LambdaQueryWrapper<OrderFlightTransfer> wrapper = new LambdaQueryWrapper<OrderFlightTransfer>().eq(OrderFlightTransfer::getFlightId, flightId).orderByAsc(OrderFlightTransfer::getTransferStep);
        List<OrderFlightTransfer> list = list(wrapper);
        return list;
    }

    @Override
    public List<OrderFlightTransfer> getFlightTransferByOrderNumber(String orderNumber) {
        // Matches the order number column rather than the flight id, so transfers of every flight
        // in the order come back in one list, still sorted by step.
        LambdaQueryWrapper<OrderFlightTransfer> wrapper = new LambdaQueryWrapper<OrderFlightTransfer>().eq(OrderFlightTransfer::getOrderNo, orderNumber).orderByAsc(OrderFlightTransfer::getTransferStep);
        List<OrderFlightTransfer> list = list(wrapper);
        return list;
    }
}
