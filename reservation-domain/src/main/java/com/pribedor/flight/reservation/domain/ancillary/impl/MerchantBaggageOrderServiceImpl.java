package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantBaggageOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户行李订单表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantBaggageOrderServiceImpl extends ServiceImpl<MerchantBaggageOrderMapper, MerchantBaggageOrder> implements IMerchantBaggageOrderService {

}
