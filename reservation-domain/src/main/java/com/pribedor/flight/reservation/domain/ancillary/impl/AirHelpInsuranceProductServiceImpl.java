/*
 * Named handler beans are chained so that each one's output is the next one's input. The flights
 * handler turns the order number into a request, the passengers and subscription handlers fill it
 * in, the booking handler returns the provider result, and the order handler consumes that result.
 * The response gets its code from one of two places: -1 for an order with nothing to insure, or
 * the booking result's code otherwise.
 */
package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.pribedor.flight.reservation.domain.ancillary.InsuranceProductService;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.model.req.airhelp.AirHelpRes;
import com.pribedor.flight.reservation.model.resp.InsurancePurchaseResp;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AirHelp insurance purchase: runs the handler chain flights -> passengers -> subscription ->
 * booking -> order status, the handlers of domain.handler.airhelp.
 */
@Service("AirHelp")
public class AirHelpInsuranceProductServiceImpl implements InsuranceProductService {

    private static final Logger log = LoggerFactory.getLogger(AirHelpInsuranceProductServiceImpl.class);

    /**
     * The generic parameters give each handler's input and output types, and these fix the order
     * in which the handlers can be chained.
     */
    @Resource(name = "FlightsDataHandler")
    private InsuranceBusinessHandler<String, AirHelpBaseRequest> flightsDataHandler;
    @Resource(name = "PassengersDataHandler")
    private InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpBaseRequest> passengersDataHandler;
    @Resource(name = "SubscriptionDataHandler")
    private InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpBaseRequest> subscriptionDataHandler;
    @Resource(name = "AirHelpBookingHandler")
    private InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpRes> airHelpBookingHandler;
    @Resource(name = "OrderDataHandler")
    private InsuranceBusinessHandler<AirHelpRes, AirHelpBaseRequest> orderDataHandler;

    /**
     * An order without insurance items (the passengers handler gives null) is not booked; the
     * response then carries only the order number and code -1.
     */
    @Override
    public InsurancePurchaseResp purchaseInsurance(String orderNo) {
        InsurancePurchaseResp resp = new InsurancePurchaseResp();
        resp.setOrderNo(orderNo);
        // Flights runs first because its output is the input of the passengers handler.
        AirHelpBaseRequest request = passengersDataHandler.process(flightsDataHandler.process(orderNo));
        if (request == null) {
            log.info("airHelp purchaseInsurance no insurance item, orderNo : {}", orderNo);
            resp.setCode(-1);
            return resp;
        }
        // Subscription data is added before booking. Exceptions from any handler are not caught
        // here and reach the caller.
        AirHelpRes res = airHelpBookingHandler.process(subscriptionDataHandler.process(request));
        // The order handler's return value is discarded. It runs before the response is filled, so
        // an exception there means no response is returned.
        orderDataHandler.process(res);
        // The code and the insurance order number come from the booking result, not from the order
        // handler.
        resp.setCode(res.getCode());
        resp.setInsuranceOrderNo(res.getInsuranceOrderNo());
        return resp;
    }
}
