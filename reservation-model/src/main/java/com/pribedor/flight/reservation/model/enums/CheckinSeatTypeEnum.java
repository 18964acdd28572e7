/*
 * Distinguishes check-in from seat with codes 1 and 2, plus UNKNOW at 0. Each constant registers
 * itself by code at class load. Lookups by code or by message return UNKNOW when nothing matches,
 * never null.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum CheckinSeatTypeEnum {
    CHECKIN(1, "CHECKIN"),

    SEAT(2, "SEAT"),

    /**
     * Fallback for every failed lookup; a code of 0 also resolves to it directly.
     */
    UNKNOW(0, "Unknow type");

    private Integer code;
    private String msg;

    CheckinSeatTypeEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
        // The key is the class name plus the code, the same key valueOf builds.
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * Any code other than 1 or 2 yields UNKNOW.
     */
    public static CheckinSeatTypeEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(CheckinSeatTypeEnum.class.getName() + code);
        return null != obj ? (CheckinSeatTypeEnum) obj : UNKNOW;
    }

    /**
     * Blank input yields UNKNOW; otherwise the match is exact, so "checkin" in lower case also
     * yields UNKNOW.
     */
    public static CheckinSeatTypeEnum valueOfMsg(String msg) {
        if (StringUtils.isBlank(msg)) {
            return UNKNOW;
        }
        for (CheckinSeatTypeEnum tmp : values()) {
            if (tmp.getMsg().equals(msg)) {
                return tmp;
            }
        }
        return UNKNOW;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
