/*
 * Numbers the baggage kinds from 90000 upward and registers each constant by code at class load.
 * Lookup by code or by message never returns null: anything unmatched falls back to UNKNOW.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum BaggageCategoryEnum {

    PERSONAL_ITEM(90001, "Personal_item"),
    CARRY_ON_BAGGAGE(90002, "Carry_on_baggage"),
    CHECKED_BAGGAGE(90003, "Checked_baggage"),

    /**
     * Fallback for every failed lookup below.
     */
    UNKNOW(90000, "Unknow_baggage_type");

    private int code;
    private String msg;

    BaggageCategoryEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
        // The key is the class name plus the code given here; later setCode calls do not change
        // the key.
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * An unregistered code, e.g. 12345, returns UNKNOW.
     */
    public static BaggageCategoryEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(BaggageCategoryEnum.class.getName() + code);
        return null != obj ? (BaggageCategoryEnum) obj : UNKNOW;
    }

    /**
     * Blank input returns UNKNOW at once; otherwise the match is exact and case-sensitive.
     */
    public static BaggageCategoryEnum valueOfMsg(String msg) {
        if (StringUtils.isBlank(msg)) {
            return UNKNOW;
        }
        for (BaggageCategoryEnum tmp : values()) {
            if (tmp.getMsg().equals(msg)) {
                return tmp;
            }
        }
        return UNKNOW;
    }

    public int getCode() {
        return code;
    }

    /**
     * Changes the single shared constant for every holder, but lookups still use the code
     * registered at construction.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Changes the message on the shared constant, which affects the results of later valueOfMsg
     * calls.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
