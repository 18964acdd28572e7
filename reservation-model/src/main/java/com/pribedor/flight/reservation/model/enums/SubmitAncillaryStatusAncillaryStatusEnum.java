/*
 * Fixed set of three outcome codes, 1 to 3, each paired with a display label.
 */
package com.pribedor.flight.reservation.model.enums;

public enum SubmitAncillaryStatusAncillaryStatusEnum {
    /**
     * OUT_SUCCESS(1, "出票成功")
     */
    OUT_SUCCESS(1, "出票成功"),
    /**
     * OUT_FAIL(2, "出票失败")
     */
    OUT_FAIL(2, "出票失败"),
    /**
     * CANCEL_SUCCESS(3, "取消成功")
     */
    CANCEL_SUCCESS(3, "取消成功");

    /**
     * The fields are not final, but nothing here changes them after construction; there is no
     * lookup by code, so callers must scan values().
     */
    private Integer code;
    private String name;

    SubmitAncillaryStatusAncillaryStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
