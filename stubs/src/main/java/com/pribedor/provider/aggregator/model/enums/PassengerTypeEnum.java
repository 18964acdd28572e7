package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's passenger types (with the GloryHoliday age type code).
public enum PassengerTypeEnum {
    ADULT(0),
    CHILD(1),
    INFANT(2);

    /** Age type code the GloryHoliday API uses. */
    private final Integer ghCode;

    PassengerTypeEnum(Integer ghCode) {
        this.ghCode = ghCode;
    }

    public Integer getGhCode() {
        return ghCode;
    }
}
