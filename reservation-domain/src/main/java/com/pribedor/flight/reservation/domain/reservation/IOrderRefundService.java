package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderRefund;

/**
 * 订单退款服务接口
 */
public interface IOrderRefundService extends IService<OrderRefund> {

}
