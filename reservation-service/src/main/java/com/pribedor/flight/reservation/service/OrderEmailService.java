/*
 * Declares one call that saves a record of an order email being sent and returns a raw
 * ReservationResult.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.OrderEmailRecordReq;

/**
 * @descr 订单邮件发送记录服务类
 */
public interface OrderEmailService {

    ReservationResult saveEmailRecord(OrderEmailRecordReq request);

}
