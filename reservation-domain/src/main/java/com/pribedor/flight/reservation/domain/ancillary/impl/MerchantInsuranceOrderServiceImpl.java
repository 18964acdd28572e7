package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceOrderService;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户保险订单表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantInsuranceOrderServiceImpl extends ServiceImpl<MerchantInsuranceOrderMapper, MerchantInsuranceOrder> implements IMerchantInsuranceOrderService {

}
