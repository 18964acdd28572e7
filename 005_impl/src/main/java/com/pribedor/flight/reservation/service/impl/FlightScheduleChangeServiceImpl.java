package com.pribedor.flight.reservation.service.impl;

import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.FlightScheduleChangeDomain;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeReq;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;
import com.pribedor.flight.reservation.service.FlightScheduleChangeService;

import java.util.List;
import java.util.function.Supplier;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Dubbo service for supplier schedule changes: records a change notice and confirms changes, through
 * FlightScheduleChangeDomain.
 */
@DubboService(version = "1.0.0")
public class FlightScheduleChangeServiceImpl extends AbstractServiceImpl implements FlightScheduleChangeService {

    @Autowired
    private FlightScheduleChangeDomain flightScheduleChangeDomain;

    @Override
    public ReservationResult scheduleChangeOrderNotify(FlightScheduleChangeReq flightScheduleChangeReq) {
        return execute(() -> flightScheduleChangeDomain.dealScheduleChangeOrderNotify(flightScheduleChangeReq), flightScheduleChangeReq);
    }

    @Override
    public ReservationResult confirmScheduleChange(List<ScheduleChangeOrderNoResp> orders) {
        return execute(() -> flightScheduleChangeDomain.confirmScheduleChange(orders), orders);
    }

    /** Runs the domain call in the service template; a domain failure keeps its code and message. */
    private ReservationResult execute(Supplier<ReservationResult> action, Object param) {
        CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                ReservationResult result = action.get();
                return result.isSuccess() ? CallbackResult.success()
                        : CallbackResult.failure(result.getBusinessResultCode(), null, result.getBusinessObject());
            }
        }, param);

        return callbackResult.isSuccess() ? ReservationResult.success()
                : ReservationResult.error(callbackResult.getResultCode(), callbackResult.getBusinessObject());
    }
}
