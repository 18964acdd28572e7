/*
 * Maps three service product tiers to integer codes and message strings. Each constant registers
 * itself with JavaEnumUtils as it is built, and the static lookups by code or by message throw on
 * any value they do not know.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

public enum ServiceProductTypeEnum {
    /**
     * BASIC(1, "BASIC")
     */
    BASIC(1, "BASIC"),
    /**
     * PREMIUM(2, "PREMIUM")
     */
    PREMIUM(2, "PREMIUM"),
    /**
     * PLATINUM(3, "PLATINUM")
     */
    PLATINUM(3, "PLATINUM");

    private Integer code;
    private String msg;

    ServiceProductTypeEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
        // The key is the enum's full class name with the code appended, so PREMIUM is stored under
        // a key ending in ServiceProductTypeEnum2.
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    public static ServiceProductTypeEnum fromCode(Integer code) {
        for (ServiceProductTypeEnum serviceProductTypeEnum : ServiceProductTypeEnum.values()) {
            if (serviceProductTypeEnum.getCode() == code) {
                return serviceProductTypeEnum;
            }
        }
        // Reached for null or for any code other than 1, 2 or 3.
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    public static ServiceProductTypeEnum fromMsg(String msg) {
        for (ServiceProductTypeEnum serviceProductTypeEnum : ServiceProductTypeEnum.values()) {
            if (serviceProductTypeEnum.getMsg().equals(msg)) {
                return serviceProductTypeEnum;
            }
        }
        // Matching is exact and case-sensitive, so "basic" or null ends here.
        throw new IllegalArgumentException("Invalid msg: " + msg);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
