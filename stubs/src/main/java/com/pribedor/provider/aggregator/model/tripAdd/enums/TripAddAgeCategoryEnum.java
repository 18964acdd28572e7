package com.pribedor.provider.aggregator.model.tripAdd.enums;

// Stand-in for the provider aggregator's TripAdd age categories.
public enum TripAddAgeCategoryEnum {
    ADULT,
    CHILD,
    INFANT
}
