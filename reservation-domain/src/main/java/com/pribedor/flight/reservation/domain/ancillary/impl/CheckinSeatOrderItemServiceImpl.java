package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderItemService;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 值机选座订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class CheckinSeatOrderItemServiceImpl extends ServiceImpl<CheckinSeatOrderItemMapper, CheckinSeatOrderItem> implements ICheckinSeatOrderItemService {

}
