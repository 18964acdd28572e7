/*
 * Looks up air business rows with MyBatis-Plus lambda queries: one row by business number, or all
 * rows sharing an order number. Storage and join support come from the inherited base service.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderBizAirMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 业务主表 服务实现类
 * </p>
 *
 */
@Service
public class OrderBizAirServiceImpl extends MPJBaseServiceImpl<OrderBizAirMapper, OrderBizAir> implements IOrderBizAirService {

    @Override
    public OrderBizAir getByBizNo(String bizNo) {
        // Filters on the business number column alone; getOne returns null when no row matches.
        LambdaQueryWrapper<OrderBizAir> wrapper = new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizNo);
        OrderBizAir one = super.getOne(wrapper);
        return one;
    }

    @Override
    public List<OrderBizAir> getOrderBizAirByOrderNo(String orderNo, OrderStatusEnum orderStatusEnum) {
        // todo 应该增加过滤状态，orderStatusEnum 目前未使用
        LambdaQueryWrapper<OrderBizAir> wrapper = new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo);
        // Returns every row with this order number, or an empty list when none match.
        List<OrderBizAir> list = super.list(wrapper);
        return list;
    }
}
