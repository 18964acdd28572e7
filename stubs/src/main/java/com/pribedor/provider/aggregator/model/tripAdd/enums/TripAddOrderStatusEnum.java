package com.pribedor.provider.aggregator.model.tripAdd.enums;

public enum TripAddOrderStatusEnum {
    COMPLETED,
    CANCELLED
}
