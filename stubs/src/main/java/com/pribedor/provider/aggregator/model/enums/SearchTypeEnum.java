package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's Gordian product types (seat, bag).
public enum SearchTypeEnum {
    SEAT("seat"),
    BAG("bag");

    private final String key;

    SearchTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
