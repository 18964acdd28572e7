package com.gloryfares.framework.mq.enums;

// Stand-in for the gloryfares consume result: SUCCESS acknowledges, LATER asks for redelivery.
public enum MQConsumeStatus {
    SUCCESS,
    LATER
}
