package com.pribedor.notification.model.enums;

// Stand-in for the notification service's site an SMS is sent for.
public enum SmsSiteType {
    SKY_TOURS_SMS, IWOFLY_SMS, IWOFLY_CN_SMS
}
