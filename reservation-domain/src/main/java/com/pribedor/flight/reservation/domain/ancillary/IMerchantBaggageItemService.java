package com.pribedor.flight.reservation.domain.ancillary;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;

/**
 * 商户行李子项服务接口
 */
public interface IMerchantBaggageItemService extends MPJBaseService<MerchantBaggageItem> {

}
