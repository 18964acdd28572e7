/*
 * Receives Gordian callback data as one String; the result uses a wildcard payload type.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;

public interface GordianCallbackService {

    ReservationResult<?> gordianReceiveCallback(String requestData);

}
