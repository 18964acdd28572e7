package com.pribedor.provider.aggregator.model.tripAdd.enums;

// Stand-in for the provider aggregator's TripAdd order states.
public enum TripAddOrderStatusEnum {
    COMPLETED,
    CANCELLED
}
