package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderFlight;

import java.util.List;

/**
 * 订单飞行服务接口
 */
public interface IOrderFlightService extends MPJBaseService<OrderFlight> {

    /**
     * 根据bizNo获取订单航班信息
     * @param bizNo 业务编号
     */
    List<OrderFlight> getFlightByBizNo(String bizNo);
}
