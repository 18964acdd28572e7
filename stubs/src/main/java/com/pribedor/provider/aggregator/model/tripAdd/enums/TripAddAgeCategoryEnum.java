package com.pribedor.provider.aggregator.model.tripAdd.enums;

public enum TripAddAgeCategoryEnum {
    ADULT,
    CHILD,
    INFANT
}
