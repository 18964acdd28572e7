package com.pribedor.notification.model.enums;

// Stand-in for the notification service's SMS templates.
public enum SmsType {
    PAYMENT_REMINDER, PAYMENT_SUCCESS
}
