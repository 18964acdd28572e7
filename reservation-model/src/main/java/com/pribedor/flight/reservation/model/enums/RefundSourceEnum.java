/*
 * Who started a refund, Operator or User, with fromValue turning that text back into a constant.
 */
package com.pribedor.flight.reservation.model.enums;

import cn.hutool.core.util.StrUtil;

public enum RefundSourceEnum {
    OPERATOR("Operator"),
    USER("User");

    private final String value;

    RefundSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * StrUtil.equals compares case-sensitively, so operator, null or any other text throws
     * IllegalArgumentException.
     */
    public static RefundSourceEnum fromValue(String value) {
        for (RefundSourceEnum refundSourceEnum : RefundSourceEnum.values()) {
            if (StrUtil.equals(refundSourceEnum.getValue(), value)) {
                return refundSourceEnum;
            }
        }
        throw new IllegalArgumentException("Invalid RefundSourceEnum value: " + value);
    }
}
