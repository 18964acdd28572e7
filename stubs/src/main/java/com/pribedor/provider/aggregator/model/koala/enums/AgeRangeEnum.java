package com.pribedor.provider.aggregator.model.koala.enums;

// Stand-in for the provider aggregator's Koala age ranges.
public enum AgeRangeEnum {
    ADULT,
    CHILD,
    INFANT
}
