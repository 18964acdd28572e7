package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.ExtraOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IExtraOrderService;
import com.pribedor.flight.reservation.entity.ExtraOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 附加产品订单表 服务实现类
 * </p>
 *
 */
@Service
public class ExtraOrderServiceImpl extends ServiceImpl<ExtraOrderMapper, ExtraOrder> implements IExtraOrderService {

}
