/*
 * Declares one call that submits an ancillary status request and returns a raw ReservationResult.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.three.SubmitAncillaryStatusReq;

public interface ThreeSubmitAncillaryStatusService {


    ReservationResult submitAncillaryStatus(SubmitAncillaryStatusReq submitAncillaryStatusReq);
}
