package com.pribedor.flight.reservation.domain.ancillary;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;

/**
 * 商户值机选座子项服务接口
 */
public interface IMerchantCheckinSeatItemService extends MPJBaseService<MerchantCheckinSeatItem> {

}
