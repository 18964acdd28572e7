package com.pribedor.flight.reservation.model.enums;

/**
 * TripAdd insurance categories; type is the insurance type stored on the insurance items.
 */
public enum TripaddCategoryEnum {

    LUGGAGE_PROTECTION("LUGGAGE_PROTECTION");

    private final String type;

    TripaddCategoryEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
