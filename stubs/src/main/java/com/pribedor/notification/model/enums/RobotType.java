package com.pribedor.notification.model.enums;

// Stand-in for the notification service's DingDing robots (alert groups).
public enum RobotType {
    EMAIL, ORDER_NOTICE, POLICY, CHECK_POLICY, ANCILLARY_CALIBRATE
}
