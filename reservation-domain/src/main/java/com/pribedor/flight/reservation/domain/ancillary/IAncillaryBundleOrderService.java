package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;

/**
 * 辅营套餐订单服务接口
 */
public interface IAncillaryBundleOrderService extends IService<AncillaryBundleOrder> {

}
