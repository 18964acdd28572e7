/*
 * Refund contract for an order. It lists what can be refunded and the existing refund orders,
 * prices an automatic refund, performs it, and commits a refund status from a notice.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.refund.NoticeRefundRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.OrderRefundProductDto;

import java.util.List;

public interface IRefundService {

    AvailableRefundOrder getAvailableRefundInfo(String orderNo, String traceId);


    ReservationResult<String> autoRefund(RefundInfoRequest refundInfoRequest);


    /**
     * Takes the same request type as autoRefund, so a caller can price a refund before performing
     * it.
     */
    RefundInfoPriceInfo autoRefundCalculatePrice(RefundInfoRequest refundInfoRequest);

    List<OrderRefundProductDto> getRefundOrders(String orderNo,String traceId);


    Boolean commitRefundStatus(NoticeRefundRequest noticeRequest);

}
