package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;

/**
 * 行李订单子项服务接口
 */
public interface IBaggageOrderItemService extends IService<BaggageOrderItem> {

}
