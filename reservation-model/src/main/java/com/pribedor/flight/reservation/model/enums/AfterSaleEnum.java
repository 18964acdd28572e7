/*
 * Numbers the after-sale stages: creation, refund, reschedule and reschedule change. Each constant
 * registers itself by code in a shared registry at class load, and lookup goes by code through
 * that registry or by message text through a scan.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum AfterSaleEnum {
    CREATION(0, "CREATION"),

    REFUND(1, "REFUND"),

    RESCHEDULE(2, "RESCHEDULE"),
    RESCHEDULE_CHANGE(3, "RESCHEDULE_CHANGE");

    private Integer code;
    private String msg;

    AfterSaleEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
        // The key is the class name followed by the code, e.g. the class name plus "2" for
        // RESCHEDULE; valueOf builds the same key.
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * There is no fallback constant here, so an unregistered code returns null.
     */
    public static AfterSaleEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(AfterSaleEnum.class.getName() + code);
        return null != obj ? (AfterSaleEnum) obj : null;
    }

    /**
     * Blank or unmatched text returns null; the match is exact and case-sensitive.
     */
    public static AfterSaleEnum valueOfMsg(String msg) {
        if (StringUtils.isBlank(msg)) {
            return null;
        }
        for (AfterSaleEnum tmp : values()) {
            if (tmp.getMsg().equals(msg)) {
                return tmp;
            }
        }
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
