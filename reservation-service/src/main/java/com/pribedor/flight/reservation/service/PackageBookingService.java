/*
 * Declares the package ticket order lifecycle: initiating, updating and submitting an order,
 * issuing it against a payment status, cancelling it, applying refunds and reschedules, and
 * reading details. Around that sit general-order reads and updates, risk data collection and
 * lookups, profit and price recalculation against a new offer, a ticket state callback and a
 * second-baggage check. Calls that return orders yield a PackageTicketOrder or a list of them.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.req.CancelInfo;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.req.RefundApplyInfo;
import com.pribedor.flight.reservation.model.req.RescheduleApplyInfo;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.gateway.api.fight.order.req.OrderInfo;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.quotation.model.offer.OfferResult;

import java.util.List;

public interface PackageBookingService {

    ReservationResult<PackageTicketOrder> initiate(ReservationInfo reservationInfo);

    ReservationResult cancel(CancelInfo cancelInfo);

    /**
     * Issuing takes a mainOrderNo and a PaymentStatus from the payment module, so the caller
     * supplies the payment outcome.
     */
    ReservationResult issue(String mainOrderNo, PaymentStatus paymentStatus);

    /**
     * Refund and reschedule take one apply-info entry per item and answer with a list of
     * PackageTicketOrder, the same shape that getDetailOfRefunds and getDetailOfReschedules
     * return.
     */
    ReservationResult<List<PackageTicketOrder>> refund(String orderNo, List<RefundApplyInfo> refundApplyInfoList);

    ReservationResult<List<PackageTicketOrder>> reschedule(String orderNo, List<RescheduleApplyInfo> rescheduleApplyInfoList);

    /**
     * Takes a current OrderStatusEnum besides the order number.
     */
    ReservationResult<List<PackageTicketOrder>> getDetail(String orderNo, OrderStatusEnum currentOrderStatus);

    ReservationResult<List<PackageTicketOrder>> getDetailOfRefunds(String orderNo);

    ReservationResult<List<PackageTicketOrder>> getDetailOfReschedules(String orderNo);

    ReservationResult<PackageTicketOrder> update(ReservationInfo reservationInfo);

    ReservationResult<PackageTicketOrder> submit(SubmitReq submitReq);

    ReservationResult<GeneralOrder> getGeneralOrder(String wyOrderNo);

    ReservationResult updateOrderGeneral(UpdateOrderBizReq updateOrderBizReq);

    /**
     * Risk calls: collecting data for an order with input device details, and mapping trace ids or
     * a wyOrderNo to lists of order number strings.
     */
    ReservationResult<RiskifiedResp> collectRiskData(String orderNo, String inputDevice, Integer needRiskControlDataReqInputDeviceSource);

    ReservationResult<List<String>> selectOrderNoByTraceIds(List<String> traceIds);

    ReservationResult<List<String>> selectRefundOrderRiskified(String wyOrderNo);

    /**
     * Both recalculations take the old wyOrderNo and a new OfferResult; the first returns an
     * OrderProfitChange, the second a raw result.
     */
    ReservationResult<OrderProfitChange> calculateExpectProfit(String oldWyOrderNo, OfferResult newOffer, OfferInfo offerInfo);

    ReservationResult calculateTicketPriceAndAncillaryPrice(String oldWyOrderNo, OrderInfo orderInfo, OfferResult newOffer);

    ReservationResult ghTicketInfoCallback(TicketStateUpdateNewRequest ticketStateUpdateRq);

    ReservationResult<SecondBaggageResp> isSupportSecondBaggage(String wyOrderNo);
}
