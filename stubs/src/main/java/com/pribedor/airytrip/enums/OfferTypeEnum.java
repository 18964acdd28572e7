package com.pribedor.airytrip.enums;

// Stand-in for the airytrip offer types; the constant names are the offer type texts an order keeps.
public enum OfferTypeEnum {
    Basic(0),
    Flexible(1),
    Premium(2),
    UltraLuxury(3);

    private final int value;

    OfferTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
