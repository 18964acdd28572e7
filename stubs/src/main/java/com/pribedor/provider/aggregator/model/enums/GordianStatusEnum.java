package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's Gordian states and events.
public enum GordianStatusEnum {
    VALID("valid"),
    FULFILLMENT_COMPLETED("fulfillment_completed");

    private final String name;

    GordianStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
