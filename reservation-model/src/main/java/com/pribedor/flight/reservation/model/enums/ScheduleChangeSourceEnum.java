/*
 * Sources of a schedule change, holding a single constant that can be looked up by its code or its
 * message; both lookups throw IllegalArgumentException when nothing matches.
 */
package com.pribedor.flight.reservation.model.enums;

import java.io.Serializable;

public enum ScheduleChangeSourceEnum implements Serializable {
    API_NOTICE_FROM_SUPPLIER(1,"API Notice from Supplier");

    private Integer code;
    private String msg;

    /**
     * Scans values() comparing getCode() with code; a null code matches nothing and throws.
     */
    public static ScheduleChangeSourceEnum fromCode(Integer code) {
        for (ScheduleChangeSourceEnum serviceProductTypeEnum : ScheduleChangeSourceEnum.values()) {
            if (serviceProductTypeEnum.getCode() == code) {
                return serviceProductTypeEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    /**
     * Matches the message exactly and case-sensitively, so only API Notice from Supplier resolves;
     * null or any other text throws.
     */
    public static ScheduleChangeSourceEnum fromMsg(String msg) {
        for (ScheduleChangeSourceEnum serviceProductTypeEnum : ScheduleChangeSourceEnum.values()) {
            if (serviceProductTypeEnum.getMsg().equals(msg)) {
                return serviceProductTypeEnum;
            }
        }
        throw new IllegalArgumentException("Invalid msg: " + msg);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    ScheduleChangeSourceEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
