/*
 * Defines booking statuses, each with its own code, a group code with a group label, and display
 * text. The groups are ticket (1), reschedule (2), refund (3) and unknown (4). Constants register
 * by code at class load; lookups by code or text fall back to UNKNOW, and two helpers return every
 * status that shares a given status's group.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ObjectUtils;

public enum BookingStatusEnum implements Serializable {

    /**
     * Group 1, ticket lifecycle: codes 1 to 9.
     */
    CREATED_SUCCESSFULLY(1, 1, "ticket", "Created successfully"),
    CREATED_FAILED(2, 1, "ticket", "Created Failed"),
    UNPAID(3, 1, "ticket", "Unpaid"),
    PAID(4, 1, "ticket", "Paid"),
    ORDER_CANCEL(5, 1, "ticket", "Order Cancel"),
    ORDER_CLOSED(6, 1, "ticket", "Order Closed"),
    TICKETING_PROCESSING(7, 1, "ticket", "Ticketing Processing"),
    TICKETING_FAILED(8, 1, "ticket", "Ticketing Failed"),
    ISSUED(9, 1, "ticket", "Issued"),


    /**
     * Group 2, reschedule: codes 10 to 13.
     */
    RESCHEDULE_APPLIED(10, 2, "reschedule", "Ticket reschedule applied"),
    RESCHEDULING(11, 2, "reschedule", "Ticket rescheduling"),
    RESCHEDULED(12, 2, "reschedule", "Ticket rescheduled"),
    PARTIAL_RESCHEDULED(13, 2, "reschedule", "Ticket partial rescheduled"),


    /**
     * Group 3, refund: codes 14 to 17.
     */
    REFUNDED_APPLIED(14, 3, "refund", "Ticket refund applied"),
    REFUNDING(15, 3, "refund", "Ticket refunding"),
    REFUNDED(16, 3, "refund", "Ticket refunded"),
    PARTIAL_REFUNDED(17, 3, "refund", "Ticket partial refunded"),

    /**
     * Alone in group 4, so a group query on it yields only itself.
     */
    UNKNOW(80000, 4, "Unknow", "Unknow ticket status"),
    ;

    /**
     * Registers under the class name plus the code; valueOf relies on that key.
     */
    BookingStatusEnum(int code, int secondCode, String secondMsg, String msg) {
        this.code = code;
        this.secondCode = secondCode;
        this.secondMsg = secondMsg;
        this.msg = msg;
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * Unregistered codes return UNKNOW, e.g. valueOf(99) gives UNKNOW with code 80000.
     */
    public static BookingStatusEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(BookingStatusEnum.class.getName() + code);
        return null != obj ? (BookingStatusEnum) obj : UNKNOW;
    }

    /**
     * Compares against the full display text, e.g. "Paid", not the constant name; the comparison
     * is null-safe, so null input returns UNKNOW.
     */
    public static BookingStatusEnum getByMsg(String msg) {
        for (BookingStatusEnum status : BookingStatusEnum.values()) {
            if (StringUtils.equals(status.getMsg(), msg)) {
                return status;
            }
        }
        return UNKNOW;
    }

    /**
     * Collects every status with the same group code; e.g. PAID gives the nine ticket statuses,
     * codes 1 to 9. A null argument throws NullPointerException on its first comparison.
     */
    public static Set<BookingStatusEnum> getAllByStatus(BookingStatusEnum bookingStatusEnum) {
        Set<BookingStatusEnum> result = new HashSet<>();

        for (BookingStatusEnum status : BookingStatusEnum.values()) {
            if (status.getSecondCode() == bookingStatusEnum.getSecondCode()) {
                result.add(status);
            }
        }
        return result;
    }

    /**
     * Same grouping as getAllByStatus, but returns a list in declaration order, and a null
     * argument yields an empty list instead of throwing.
     */
    public static List<BookingStatusEnum> getAllByCode(BookingStatusEnum bookingStatusEnum) {
        if (!ObjectUtils.isEmpty(bookingStatusEnum)) {
            return Arrays.stream(BookingStatusEnum.values()).filter(o -> o.getSecondCode() == bookingStatusEnum.getSecondCode()).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public int getCode() {
        return code;
    }

    public int getSecondCode() {
        return secondCode;
    }

    public String getSecondMsg() {
        return secondMsg;
    }

    public String getMsg() {
        return msg;
    }

    private final int code;
    private final int secondCode;
    private final String secondMsg;
    private final String msg;


}
