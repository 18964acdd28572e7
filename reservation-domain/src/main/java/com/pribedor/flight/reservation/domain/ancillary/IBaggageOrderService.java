package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.BaggageOrder;

/**
 * 行李订单服务接口
 */
public interface IBaggageOrderService extends IService<BaggageOrder> {

}
