package com.pribedor.ancillary.model.enums;

// Stand-in for the ancillary service's seat map providers; the name is the provider code orders keep.
public enum SeatMapProviderEnum {
    GORDIAN("gordian");

    private final String name;

    SeatMapProviderEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
