package com.pribedor.flight.reservation.domain.reservation;

import com.pribedor.flight.reservation.model.basic.Passenger;

import java.util.List;

/**
 * 获取乘客差异信息接口
 */
@FunctionalInterface
public interface OrderDetailPassengerInfoService {
    /**
     * 获取乘客差异信息
     * @param orderNo 订单号
     * @param orderStatus 订单状态
     *
     * @return 乘客差异信息
     */
    List<Passenger> orderPassengerDiffInfo(String orderNo,Integer orderStatus);
}
