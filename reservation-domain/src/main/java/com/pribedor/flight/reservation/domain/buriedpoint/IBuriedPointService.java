/*
 * Declares one operation that records the offer information in a request and reports the outcome
 * as a ReservationResult.
 */
package com.pribedor.flight.reservation.domain.buriedpoint;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;

public interface IBuriedPointService {

    ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq);

}
