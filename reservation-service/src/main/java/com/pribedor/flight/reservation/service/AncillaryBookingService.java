/*
 * Declares the ancillary-product contract for a flight order. Baggage, check-in seat, insurance,
 * extra and bundle orders each get create, reset, cancel and get calls, and service orders get all
 * but reset. Around these sit Gordian fulfilment calls, a contract claim, a bundle re-check, pay
 * info, a merchant status switch and a real-time query. Creates and resets answer with a String
 * inside ReservationResult, gets return a list of the matching order type for an order number, and
 * cancels return a raw ReservationResult with no typed payload.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.AncillaryBundleOrderReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderRealTimeReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.BaggageOrderReq;
import com.pribedor.flight.reservation.model.req.CheckAncillaryBundleOrderAgainActionReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderResetReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderResetReq;
import com.pribedor.flight.reservation.model.req.GordianOrderFulfillReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderResetReq;
import com.pribedor.flight.reservation.model.req.ServiceOrderReq;
import com.pribedor.flight.reservation.model.req.SwitchMerchantOrderStatusReq;
import com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderPayInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderRealTimeInfo;
import com.pribedor.flight.reservation.model.resp.BaggageOrder;
import com.pribedor.flight.reservation.model.resp.CheckinSeatOrder;
import com.pribedor.flight.reservation.model.resp.ExtraOrderRS;
import com.pribedor.flight.reservation.model.resp.InsuranceOrder;
import com.pribedor.flight.reservation.model.resp.ServiceOrder;

import java.util.List;

public interface AncillaryBookingService {

    ReservationResult<String> createBaggageOrder(BaggageOrderReq baggageOrderReq);

    /**
     * Both baggage resets take a plain String, unlike the typed BaggageOrderReq used to create the
     * order.
     */
    ReservationResult<String> resetBaggageOrder(String baggageOrderReq);

    ReservationResult<String> resetPackageBaggageOrder(String baggageOrderReq);

    /**
     * Baggage, insurance, extra, service and bundle cancels take a mainOrderNo, while the seat
     * cancel takes an orderNo.
     */
    ReservationResult cancelBaggageOrder(String mainOrderNo);

    ReservationResult<List<BaggageOrder>> getBaggageOrder(String orderNo);

    ReservationResult<String> createCheckinSeatOrder(CheckinSeatOrderReq checkinSeatOrderReq);

    /**
     * Seat, insurance and extra resets each take their own reset request type, not the create
     * request.
     */
    ReservationResult<String> resetCheckinSeatOrder(CheckinSeatOrderResetReq checkinSeatOrderResetReq);

    ReservationResult cancelCheckinSeatOrder(String orderNo);

    ReservationResult<List<CheckinSeatOrder>> getCheckinSeatOrder(String orderNo);

    /**
     * Both Gordian calls return raw results; updateGordianSeat takes a PNR number besides the
     * order number.
     */
    ReservationResult gordianFulfill(GordianOrderFulfillReq gordianOrderFulfillReq);

    ReservationResult updateGordianSeat(String orderNo, String pnrNo);

    ReservationResult<String> createInsuranceOrder(InsuranceOrderReq insuranceOrderReq);

    ReservationResult<String> resetInsuranceOrder(InsuranceOrderResetReq insuranceOrderResetReq);

    ReservationResult cancelInsuranceOrder(String mainOrderNo);

    ReservationResult<List<InsuranceOrder>> getInsuranceOrder(String orderNo);

    ReservationResult<String> createExtraOrder(ExtraOrderReq extraOrderReq);

    ReservationResult<String> resetExtraOrder(ExtraOrderResetReq extraOrderResetReq);

    ReservationResult cancelExtraOrder(String mainOrderNo);

    ReservationResult<List<ExtraOrderRS>> getExtraOrder(String orderNo);

    /**
     * Both calls answer with a String; tripAddCancelOrder takes a wyOrderNo, not an orderNo.
     */
    ReservationResult<String> koalaClaimContract(String orderNo);

    ReservationResult<String> tripAddCancelOrder(String wyOrderNo);

    ReservationResult<String> createServiceOrder(ServiceOrderReq serviceOrderReq);

    ReservationResult cancelServiceOrder(String mainOrderNo);

    ReservationResult<List<ServiceOrder>> getServiceOrder(String orderNo);

    /**
     * Answers the bundle re-check with a Boolean; the bundle create and reset calls below share
     * AncillaryBundleOrderReq.
     */
    ReservationResult<Boolean> checkAncillaryBundleOrderAgainAction(CheckAncillaryBundleOrderAgainActionReq ancillaryBundleOrderAgainActionReq);

    ReservationResult<String> createAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq);

    ReservationResult<String> resetAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq);

    ReservationResult cancelAncillaryBundleOrder(String mainOrderNo);

    ReservationResult<List<AncillaryBundleOrder>> getAncillaryBundleOrder(String orderNo);

    /**
     * getAncillaryOrder returns a single AncillaryOrder from a request object, whereas
     * getAncillaryOrderPayInfo takes a wyOrderNo.
     */
    ReservationResult<AncillaryOrder> getAncillaryOrder(AncillaryOrderReq ancillaryOrderReq);

    ReservationResult<AncillaryOrderPayInfo> getAncillaryOrderPayInfo(String wyOrderNo);

    /**
     * The Boolean payload carries the outcome of the merchant status switch.
     */
    ReservationResult<Boolean> switchMerchantOrderStatus(SwitchMerchantOrderStatusReq switchMerchantOrderStatusReq);

    ReservationResult<AncillaryOrderRealTimeInfo> realTimeAncillaryOrder(AncillaryOrderRealTimeReq ancillaryOrderReq);
}
