/*
 * Declares the after-sale contract for refunds: committing an after-sale request, editing its
 * status, listing refund products for an order, reading refundable info for a ticket, running or
 * pricing an automatic refund, and recording a refund notice. Every answer comes wrapped in
 * ReservationResult, and three methods return it raw, with no typed payload.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;
import com.pribedor.flight.reservation.model.req.refund.NoticeRefundRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.OrderRefundProductDto;

import java.util.List;

public interface AfterSaleService {

	ReservationResult commitOrder(AfterSaleCommitReq afterSaleCommitReq);
	
	ReservationResult editOrderStatus(AfterSaleCommitReq afterSaleCommitReq);

    ReservationResult<List<OrderRefundProductDto>> getRefundOrders(String orderNo, String refundOrderNo);

	ReservationResult<AvailableRefundOrder> getAvailableRefundInfo(String refundOrderNo, String ticketNumber);

	/**
	 * autoRefund and autoRefundCalculatePrice take the same RefundInfoRequest; the first answers
	 * with a String, the second with a RefundInfoPriceInfo.
	 */
	ReservationResult<String> autoRefund(RefundInfoRequest refundInfoRequest);

	ReservationResult<RefundInfoPriceInfo> autoRefundCalculatePrice(RefundInfoRequest refundInfoRequest);

	ReservationResult commitRefundStatus(NoticeRefundRequest noticeRefundRequest);
}
