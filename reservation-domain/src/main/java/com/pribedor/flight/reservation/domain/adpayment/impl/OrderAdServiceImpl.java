/*
 * Implements the ad payment order lookups over the OrderAd table through the MyBatis-Plus join
 * extension. One method filters on the ad order number alone. The other builds a three-table join
 * and maps each row into the flat AdOrderWithGeneralAndFlight result type.
 */
package com.pribedor.flight.reservation.domain.adpayment.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.pribedor.flight.reservation.dao.OrderAdMapper;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.entity.AdOrderWithGeneralAndFlight;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OrderAdServiceImpl extends MPJBaseServiceImpl<OrderAdMapper, OrderAd> implements IOrderAdService {

    @Override
    public OrderAd getByAdOrderNo(String adOrderNo) {

        // Returns null when no row has this ad order number; the create path redraws numbers until
        // one is unused, so at most one match is expected.
        return getOne(new LambdaQueryWrapper<OrderAd>().eq(OrderAd::getAdOrderNo, adOrderNo));
    }

    @Override
    public List<AdOrderWithGeneralAndFlight> listPaySuccessWithGenerate() {

        LocalDateTime now = LocalDateTime.now();
        MPJLambdaWrapper<OrderAd> wrapper = new MPJLambdaWrapper<>();

        // The joins are left joins on orderNo, but the filters on flight sequence and departure
        // time drop any ad order that has no matching first-segment flight row. Only paid rows
        // (status 1; creation stores 0) of the literal channel whose first segment departs at or
        // after now are kept.
        wrapper.selectAs(OrderAd::getOrderNo, AdOrderWithGeneralAndFlight::getOrderNo)
                .selectAs(OrderAd::getAdOrderNo, AdOrderWithGeneralAndFlight::getAdOrderNo)
                .selectAs(OrderAd::getProductNo, AdOrderWithGeneralAndFlight::getProductNo)
                .selectAs(OrderGeneral::getIssuedTime, AdOrderWithGeneralAndFlight::getIssuedTime)
                .selectAs(OrderFlight::getDepTimeDb, AdOrderWithGeneralAndFlight::getDepartureTime)
                .leftJoin(OrderGeneral.class, OrderGeneral::getOrderNo, OrderAd::getOrderNo)
                .leftJoin(OrderFlight.class, OrderFlight::getOrderNo, OrderAd::getOrderNo)
                .eq(OrderAd::getChannel, "MMB")
                .eq(OrderAd::getPaymentStatus, 1)
                .eq(OrderFlight::getFlightSequence, 1)
                .ge(OrderFlight::getDepTimeDb, now);

        // Each joined row fills the five aliased fields, with the flight's depTimeDb landing in
        // departureTime.
        return baseMapper.selectJoinList(AdOrderWithGeneralAndFlight.class, wrapper);
    }

}
