/*
 * Lists the states of an order's lifecycle, each marked by whether payment has been taken.
 * TICKET_FAILED still counts as paid, while CANCELED and CLOSED do not.
 */
package com.pribedor.flight.reservation.model.gh;

public enum OrderStatus {
    PRE_GENERATION(false),
    CREATED_FAILED(false),

    CREATED(false),
    PAID(true),

    TICKETING(true),
    TICKETED(true),

    CANCELED(false),
    TICKET_FAILED(true),

    CLOSED(false);

    private boolean paid;

    OrderStatus(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }
}
