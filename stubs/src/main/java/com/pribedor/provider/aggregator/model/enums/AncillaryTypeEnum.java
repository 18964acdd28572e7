package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's ancillary types of a check-in/seat passenger.
public enum AncillaryTypeEnum {
    CHECKIN,
    SEAT
}
