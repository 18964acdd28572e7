package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrderItem;

/**
 * 辅营套餐订单子项服务接口
 */
public interface IAncillaryBundleOrderItemService extends IService<AncillaryBundleOrderItem> {

}
