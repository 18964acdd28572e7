package com.pribedor.airytrip.enums;

// Stand-in for the airytrip refund product types (1 is the flight ticket).
public enum RefundTypeEnum {
    FLIGHT(1),
    BAGGAGE(2),
    CHECKIN(3),
    INSURANCE(4);

    private final int value;

    RefundTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
