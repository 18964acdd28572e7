package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IInsuranceOrderService;
import com.pribedor.flight.reservation.entity.InsuranceOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 保险订单表 服务实现类
 * </p>
 *
 */
@Service
public class InsuranceOrderServiceImpl extends ServiceImpl<InsuranceOrderMapper, InsuranceOrder> implements IInsuranceOrderService {

}
