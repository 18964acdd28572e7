package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantExtraOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantExtraOrderService;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户附加产品订单表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantExtraOrderServiceImpl extends ServiceImpl<MerchantExtraOrderMapper, MerchantExtraOrder> implements IMerchantExtraOrderService {

}
