package com.pribedor.notification.model.enums;

// Stand-in for the notification service's site an email is sent for.
public enum SiteType {
    SKY_TOURS, IWOFLY, IWOFLYCN
}
