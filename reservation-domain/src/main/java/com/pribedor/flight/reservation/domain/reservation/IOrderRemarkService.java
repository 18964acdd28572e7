package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderRemark;

/**
 * 订单备注服务接口
 */
public interface IOrderRemarkService extends IService<OrderRemark> {

}
