/*
 * Numbers insurance kinds: flight delay 1, baggage protection 2, UNKNOW 0. Each constant registers
 * itself by code at class load. Lookups by code or by message fall back to UNKNOW, never null.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum InsuranceTypeEnum {

    FLIGHT_DELAY(1, "FLIGHT_DELAY"),

    BAGGAGE_PROTECT(2, "BAGGAGE_PROTECT"),

    /**
     * Fallback for every failed lookup; code 0 also maps here directly.
     */
    UNKNOW(0, "Unknow baggage type");

    private Integer code;
    private String msg;

    InsuranceTypeEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
        // The key is the class name plus the code, which valueOf rebuilds for lookup.
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * Codes other than 1 or 2, e.g. 5, return UNKNOW.
     */
    public static InsuranceTypeEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(InsuranceTypeEnum.class.getName() + code);
        return null != obj ? (InsuranceTypeEnum) obj : UNKNOW;
    }

    /**
     * Blank input returns UNKNOW; otherwise only an exact, case-sensitive match of the message,
     * e.g. "FLIGHT_DELAY", resolves.
     */
    public static InsuranceTypeEnum valueOfMsg(String msg) {
        if (StringUtils.isBlank(msg)) {
            return UNKNOW;
        }
        for (InsuranceTypeEnum tmp : values()) {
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
