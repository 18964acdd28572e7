package com.pribedor.flight.reservation.model.enums;

/**
 * Outcome of a supplier ticket notification: SUCCESS for a first fill-back, SUCCESS_UPDATE when an
 * issued order's ticket data was corrected, FAIL otherwise.
 */
public enum TicketResultEnum {
    SUCCESS,
    SUCCESS_UPDATE,
    FAIL
}
