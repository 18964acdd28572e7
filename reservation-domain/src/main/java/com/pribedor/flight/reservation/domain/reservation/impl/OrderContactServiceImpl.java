/*
 * Fetches the contact row tied to a business number, using the inherited MyBatis-Plus service to
 * run one equality query.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.OrderContactMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.entity.OrderContact;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 联系人表 服务实现类
 * </p>
 *
 */
@Service
public class OrderContactServiceImpl extends MPJBaseServiceImpl<OrderContactMapper, OrderContact> implements IOrderContactService {

    @Override
    public OrderContact getByBizNo(String bizNo) {
        // Matches on the business number only; getOne gives null when no contact row exists for
        // it.
        LambdaQueryWrapper<OrderContact> wrapper = new LambdaQueryWrapper<OrderContact>().eq(OrderContact::getBizNo, bizNo);
        OrderContact one = super.getOne(wrapper);
        return one;
    }
}
