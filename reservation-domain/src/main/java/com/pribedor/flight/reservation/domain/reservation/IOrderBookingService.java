/*
 * Contract of the flight booking service. It covers initiating, updating and submitting an order;
 * reading and updating its general data; collecting risk data; pricing tickets and ancillaries;
 * estimating profit; handling ticket-state callbacks; and checking second-baggage support. Most
 * operations are keyed by order number and return either an order view or a ReservationResult
 * wrapper.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.gateway.api.fight.order.req.OrderInfo;
import com.pribedor.quotation.model.offer.OfferResult;

import java.util.List;

/**
 * 机票预约服务接口
 */
public interface IOrderBookingService {

    /**
     * 初始化订单
     *
     * @param reservationInfo 订购信息
     * @return 机票订单
     */
    PackageTicketOrder initiate(ReservationInfo reservationInfo);

    /**
     * 更新订单信息
     *
     * @param reservationInfo 订购信息
     * @return 机票订单
     */
    PackageTicketOrder update(ReservationInfo reservationInfo);

    /**
     * 提交订单
     *
     * @param submitReq 提交请求
     * @return 机票订单
     */
    PackageTicketOrder submit(SubmitReq submitReq);

    /**
     * 获取通用订单
     *
     * @param orderNo 订单编号
     * @return 通用订单
     */
    GeneralOrder getGeneralOrder(String orderNo);

    /**
     * 更新订单一般信息
     *
     * @param updateOrderBizReq 更新订单业务请求
     * @return 修改结果
     */
    ReservationResult updateOrderGeneral(UpdateOrderBizReq updateOrderBizReq);

    /**
     * 收集风险数据
     *
     * @param orderNo 订单编号
     * @param traceId 追踪ID
     * @return 采集风险数据响应
     */
    RiskifiedResp collectRiskData(String orderNo, String traceId, Integer type);


    /**
     * Returns a flat list of order numbers, so the result does not show which trace ID produced
     * which order.
     */
    List<String> selectOrderNoByTraceIds(List<String> traceIds);

    List<String> selectRefundOrderRiskified(String orderNo);

    /**
     * Takes an already obtained offer result and gateway order info, so the quotation must be
     * fetched before this call.
     */
    ReservationResult calculateTicketPriceAndAncillaryPrice(String orderNo, OrderInfo orderInfo, OfferResult offerResult);


    /**
     * Receives ticket-state update notifications; the ReservationResult is what gets reported back
     * to the notifier.
     */
    ReservationResult ghTicketCallback(TicketStateUpdateNewRequest ticketStateUpdateRequest);

    SecondBaggageResp isSupportSecondBaggage(String orderNo);

    /**
     * Unlike the other ReservationResult returns here, this one is typed and carries an
     * OrderProfitChange built from the offer result and offer info.
     */
    ReservationResult<OrderProfitChange> calculateExpectProfit(String orderNo, OfferResult offerResult, OfferInfo offerInfo);
}
