package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;

/**
 * 商户附加产品子项服务接口
 */
public interface IMerchantExtraItemService extends IService<MerchantExtraItem> {

}
