package com.pribedor.notification.model.enums;

// Stand-in for the notification service's refund email conditions; the condition is the constant's name.
public enum SendEmailCondition {
    CONFIRMING_WITH_AIRLINE,
    CONFIRMING_WITH_AIRLINE_INVOLUNTARY_TO_VOLUNTARY,
    VOLUNTARY_AIRLINE_CANCELLING_TICKET,
    INVOLUNTARY_AIRLINE_CANCELLING_TICKET,
    VOLUNTARY_AWAITING_REFUND_FROM_AIRLINE,
    INVOLUNTARY_AWAITING_REFUND_FROM_AIRLINE,
    REJECTED_BY_AIRLINE,
    VOLUNTARY_REFUNDED_CASH,
    VOLUNTARY_REFUNDED_VOUCHER,
    INVOLUNTARY_REFUNDED_CASH,
    INVOLUNTARY_REFUNDED_VOUCHER;

    public String getCondition() {
        return name();
    }
}
