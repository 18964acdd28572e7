package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户值机选座订单表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantCheckinSeatOrderServiceImpl extends ServiceImpl<MerchantCheckinSeatOrderMapper, MerchantCheckinSeatOrder> implements IMerchantCheckinSeatOrderService {

}
