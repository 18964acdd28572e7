package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderAction;

/**
 * 订单任务服务接口
 */
public interface IOrderActionService extends IService<OrderAction> {


}
