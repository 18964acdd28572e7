package com.pribedor.provider.aggregator.model.koala.enums;

public enum AgeRangeEnum {
    ADULT,
    CHILD,
    INFANT
}
