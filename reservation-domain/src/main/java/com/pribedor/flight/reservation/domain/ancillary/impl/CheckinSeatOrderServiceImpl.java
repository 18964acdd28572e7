package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 值机选座订单表 服务实现类
 * </p>
 *
 */
@Service
public class CheckinSeatOrderServiceImpl extends ServiceImpl<CheckinSeatOrderMapper, CheckinSeatOrder> implements ICheckinSeatOrderService {

}
