/*
 * Names the ancillary product kinds (check, seat and bag), each with a numeric code and a display
 * name, and resolves a display name back to its constant.
 */
package com.pribedor.flight.reservation.model.enums;

public enum SubmitAncillaryStatusProductTypeEnum {
    /**
     * CHECK(1, "Check")
     */
    CHECK(1, "Check"),
    /**
     * SEAT(2, "Seat")
     */
    SEAT(2, "Seat"),
    /**
     * BAG(3, "Bag")
     */
    BAG(3, "Bag");

    private Integer code;
    private String name;

    SubmitAncillaryStatusProductTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Matching is exact: "Seat" finds SEAT but "SEAT" does not.
     */
    public static SubmitAncillaryStatusProductTypeEnum nameOf(String name) {
        for (SubmitAncillaryStatusProductTypeEnum bean : values()) {
            if (bean.getName().equals(name)) {
                return bean;
            }
        }
        // Unknown, differently cased or null names yield null, so callers must check the result.
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
