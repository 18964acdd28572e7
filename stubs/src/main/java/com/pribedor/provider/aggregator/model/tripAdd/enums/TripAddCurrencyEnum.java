package com.pribedor.provider.aggregator.model.tripAdd.enums;

public enum TripAddCurrencyEnum {
    EUR
}
