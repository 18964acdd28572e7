package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderEmailHistory;

/**
 * 订单邮件历史服务接口
 */
public interface IOrderEmailHistoryService extends IService<OrderEmailHistory> {

}
