package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.ExtraOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IExtraOrderItemService;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 附加产品订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class ExtraOrderItemServiceImpl extends ServiceImpl<ExtraOrderItemMapper, ExtraOrderItem> implements IExtraOrderItemService {

}
