package com.pribedor.flight.reservation.model.enums;

/**
 * Insurance/extra product providers; type is the provider text stored on the orders and equals
 * the constant's name.
 */
public enum InsuranceProviderEnum {

    AirHelp("AirHelp"),
    TripAdd("TripAdd"),
    Hepstar("Hepstar"),
    Koala("Koala"),
    Self_owned("Self_owned");

    private final String type;

    InsuranceProviderEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
