package com.pribedor.provider.aggregator.model.enums;

public enum AncillaryTypeEnum {
    CHECKIN,
    SEAT
}
