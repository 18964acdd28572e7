package com.pribedor.provider.aggregator.model.tripAdd.enums;

// Stand-in for the provider aggregator's TripAdd currencies.
public enum TripAddCurrencyEnum {
    EUR
}
