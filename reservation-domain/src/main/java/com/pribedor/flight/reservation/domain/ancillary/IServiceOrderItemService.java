package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;

/**
 * 服务订单子项服务接口
 */
public interface IServiceOrderItemService extends IService<ServiceOrderItem> {

}
