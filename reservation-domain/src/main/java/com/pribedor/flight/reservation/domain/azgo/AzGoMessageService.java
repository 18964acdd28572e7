/*
 * Declares one operation that takes a date-time string and returns nothing.
 */
package com.pribedor.flight.reservation.domain.azgo;

public interface AzGoMessageService {
    void azGoNoticeMessage(String dateTime);
}
