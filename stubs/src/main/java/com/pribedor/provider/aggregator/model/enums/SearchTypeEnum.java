package com.pribedor.provider.aggregator.model.enums;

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
