package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantBaggageItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageItemService;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户行李子项表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantBaggageItemServiceImpl extends MPJBaseServiceImpl<MerchantBaggageItemMapper, MerchantBaggageItem> implements IMerchantBaggageItemService {

}
