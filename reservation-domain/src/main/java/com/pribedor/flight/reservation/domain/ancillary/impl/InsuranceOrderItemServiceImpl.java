package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IInsuranceOrderItemService;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 保险订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class InsuranceOrderItemServiceImpl extends ServiceImpl<InsuranceOrderItemMapper, InsuranceOrderItem> implements IInsuranceOrderItemService {

}
