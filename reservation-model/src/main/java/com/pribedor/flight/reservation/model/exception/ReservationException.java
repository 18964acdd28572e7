/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.pribedor.flight.reservation.model.exception;

public class ReservationException extends RuntimeException {
    public ReservationException(String message) {
        super(message);
    }
}
