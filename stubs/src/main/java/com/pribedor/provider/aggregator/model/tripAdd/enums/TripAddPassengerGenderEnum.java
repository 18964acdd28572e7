package com.pribedor.provider.aggregator.model.tripAdd.enums;

// Stand-in for the provider aggregator's TripAdd passenger genders.
public enum TripAddPassengerGenderEnum {
    MALE,
    FEMALE
}
