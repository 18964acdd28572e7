package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderRate;

/**
 * 订单费率服务接口
 */
public interface IOrderRateService extends IService<OrderRate> {

}
