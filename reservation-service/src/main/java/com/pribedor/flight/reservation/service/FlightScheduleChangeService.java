/*
 * Declares schedule-change handling: one call takes a change notification, the other confirms the
 * change for a list of ScheduleChangeOrderNoResp entries, and both return raw ReservationResult.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeReq;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;

import java.util.List;

public interface FlightScheduleChangeService {

    ReservationResult scheduleChangeOrderNotify(FlightScheduleChangeReq flightScheduleChangeReq);

    ReservationResult confirmScheduleChange(List<ScheduleChangeOrderNoResp> orders);
}
