/*
 * Declares one callback that takes a parameter string and reports a boolean result.
 */
package com.pribedor.flight.reservation.domain.ancillary;

public interface GordianCallbackService {

    boolean callback(String paramJsonStr);
}
