/*
 * Gives the two request types a numeric code and a Chinese label, one for issuing a ticket and one
 * for cancelling.
 */
package com.pribedor.flight.reservation.model.enums;

public enum SubmitAncillaryStatusRequestTypeEnum {
    /**
     * OUT(0, "出票")
     */
    OUT(0, "出票"),
    /**
     * CANCEL(1, "取消")
     */
    CANCEL(1, "取消");

    private Integer code;
    private String name;

    SubmitAncillaryStatusRequestTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * This takes an Integer, so valueOf(0) comes here rather than to the enum's built-in
     * valueOf(String).
     */
    public static SubmitAncillaryStatusRequestTypeEnum valueOf(Integer code) {
        for (SubmitAncillaryStatusRequestTypeEnum bean : values()) {
            if (bean.getCode() == code) {
                return bean;
            }
        }
        // Null and codes other than 0 or 1 give null rather than an exception.
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
