package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.github.yulichang.base.MPJBaseServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户值机选座子项表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantCheckinSeatItemServiceImpl extends MPJBaseServiceImpl<MerchantCheckinSeatItemMapper, MerchantCheckinSeatItem> implements IMerchantCheckinSeatItemService {

}
