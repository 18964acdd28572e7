/*
 * Five schedule-change order states, each with a code, an internal message and a customer message,
 * plus one lookup from code to constant.
 */
package com.pribedor.flight.reservation.model.enums;

import lombok.Getter;

import java.io.Serializable;

@Getter
public enum ScheduleChangeOrderStatusEnum implements Serializable {

    PENDING(1,"Pending", "Pending"),
    WAITING_CUSTOMER_CONFIRMATION(2,"Waiting Customer Confirmation","Waiting Customer Confirmation"),
    CUSTOMER_CONFIRMED(3,"Customer Confirmed","Customer Confirmed"),
    SUPPLIER_OPERATING(4, "Supplier Operating", "Supplier Operating"),
    Completed(5,"Completed","Completed");


    private final int scheduleChangeOrderCode;
    private final String scheduleChangeOrderMsg;
    /**
     * Holds the same text as scheduleChangeOrderMsg in every constant.
     */
    private final String userRefundOrderMsg;

    /**
     * Matches scheduleChangeOrderCode, so codes 1 to 5 give PENDING through Completed in order and
     * any other code throws IllegalArgumentException.
     */
    public static ScheduleChangeOrderStatusEnum fromRefundProductOrderCode(int code) {
        for (ScheduleChangeOrderStatusEnum orderStatusEnum : ScheduleChangeOrderStatusEnum.values()) {
            if (orderStatusEnum.getScheduleChangeOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    ScheduleChangeOrderStatusEnum(int scheduleChangeOrderCode, String scheduleChangeOrderMsg, String userRefundOrderMsg) {
        this.scheduleChangeOrderCode = scheduleChangeOrderCode;
        this.scheduleChangeOrderMsg = scheduleChangeOrderMsg;
        this.userRefundOrderMsg = userRefundOrderMsg;
    }
}
