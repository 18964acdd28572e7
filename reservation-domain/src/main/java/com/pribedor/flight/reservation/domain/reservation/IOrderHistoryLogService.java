package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderHistoryLog;

/**
 * 订单历史记录服务接口
 */
public interface IOrderHistoryLogService extends IService<OrderHistoryLog> {

}
