/*
 * Each of the two methods logs its request as JSON, runs one FlightScheduleChangeDomain call
 * through the inherited serviceTemplate's executeWithoutTransaction, and maps the outcome in one
 * of three ways. A domain success becomes an empty success, and anything the domain returned is
 * dropped. A domain failure carries the domain's business result code and business object through
 * the CallbackResult into ReservationResult.error. A thrown exception becomes the FAILURE code.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.FlightScheduleChangeDomain;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeReq;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;
import com.pribedor.flight.reservation.service.FlightScheduleChangeService;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Dubbo service for supplier schedule changes: records a change notice and confirms changes, through
 * FlightScheduleChangeDomain. A domain failure keeps its code and message.
 */
@DubboService(version = "1.0.0")
public class FlightScheduleChangeServiceImpl extends AbstractServiceImpl implements FlightScheduleChangeService {

    private static final Logger log = LoggerFactory.getLogger(FlightScheduleChangeServiceImpl.class);

    @Autowired
    private FlightScheduleChangeDomain flightScheduleChangeDomain;

    @Override
    public ReservationResult scheduleChangeOrderNotify(FlightScheduleChangeReq flightScheduleChangeReq) {
        log.info("scheduleChangeOrderNotify request: {}", JSON.toJSONString(flightScheduleChangeReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Always passes, so no input is rejected before the domain call.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // A business failure comes back as a ReservationResult whose isSuccess is
                    // false, and it is handled apart from a thrown exception.
                    ReservationResult reservationResult = flightScheduleChangeDomain.dealScheduleChangeOrderNotify(flightScheduleChangeReq);
                    if (reservationResult.isSuccess()) {
                        return CallbackResult.success();
                    }
                    // The message argument is null; the domain's business object travels as the
                    // template's business object, and the caller later receives it together with
                    // the code.
                    return CallbackResult.failure(reservationResult.getBusinessResultCode(), null, reservationResult.getBusinessObject());
                } catch (Exception e) {
                    log.error("scheduleChangeOrderNotify error result: ", e);
                    // A thrown exception is logged and mapped to the FAILURE code in place of any
                    // domain code.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, flightScheduleChangeReq);

        // Success returns an empty result; failure returns the code and business object held by
        // the template result, whichever branch set them.
        return result.isSuccess() ? ReservationResult.success() : ReservationResult.error(result.getResultCode(), result.getBusinessObject());
    }

    @Override
    public ReservationResult confirmScheduleChange(List<ScheduleChangeOrderNoResp> orders) {
        log.info("confirmScheduleChange request: {}", JSON.toJSONString(orders));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The whole list of orders goes to the domain in one call, so there is a
                    // single outcome for all of them.
                    ReservationResult reservationResult = flightScheduleChangeDomain.confirmScheduleChange(orders);
                    if (reservationResult.isSuccess()) {
                        return CallbackResult.success();
                    }
                    // Same failure mapping as the notice: the domain's code and business object
                    // are kept, and the message argument is null.
                    return CallbackResult.failure(reservationResult.getBusinessResultCode(), null, reservationResult.getBusinessObject());
                } catch (Exception e) {
                    log.error("confirmScheduleChange error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orders);

        // As with the notice, success carries nothing back, and failure carries the template's
        // code and business object.
        return result.isSuccess() ? ReservationResult.success() : ReservationResult.error(result.getResultCode(), result.getBusinessObject());
    }
}
