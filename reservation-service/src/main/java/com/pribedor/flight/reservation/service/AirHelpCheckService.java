package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.resp.CheckPurchaseRecordDto;

/**
 * @Descr one-2-one航延险
 */
public interface AirHelpCheckService {
    /**
     * @param orderNo 订单号
     * @return  购买航延险的wyOrderNo
     */
    ReservationResult<CheckPurchaseRecordDto>  checkPurchaseRecord(String orderNo);

    /**
     * 取消订单
     * @param orderNo  订单号
     */
    ReservationResult<String> cancellations(String orderNo);
}
