/*
 * Maps each refund order state to a refund code and text, a product-level code and text, a
 * supplier-level code and text, and a customer-facing message. A code from any of the three
 * systems can be turned back into a constant. Each lookup scans values() in declaration order and
 * returns the first match. A code that matches nothing throws IllegalArgumentException. Lombok's
 * @Getter supplies the getters that the lookups call.
 */
package com.pribedor.flight.reservation.model.enums;

import lombok.Getter;

import java.io.Serializable;

@Getter
public enum RefundOrderStatusEnum implements Serializable {
    /**
     * CREATED and SUBMIT_TO_SUPPLIER show the customer the same message, Confirming with Airline.
     */
    CREATED(1, "Created", 1, "Created", 1, "Created", "Confirming with Airline"),
    SUBMIT_TO_SUPPLIER(2, "Awaiting Supplier feedback", 2, "Submit to Supplier", 2, "Submit to Supplier", "Confirming with Airline"),
    SUPPLIER_OPERATING(3, "Operating", 3, "Supplier Operating", 3, "Supplier Operating", "Airline Cancelling Ticket"),
    SUPPLIER_REJECTED(4, "Rejected", 4, "Supplier Rejected", 4, "Supplier Rejected", "Ticketed Issued"),
    /**
     * SUPPLIER_REFUNDING through FINANCIAL_CONFIRMED all share refund code 5 and the same customer
     * message. So fromRefundOrderCode(5) returns SUPPLIER_REFUNDING, and the later three can only
     * be reached by product or supplier code.
     */
    SUPPLIER_REFUNDING(5, "Refunding", 5, "Supplier Refunding", 5, "Supplier Refunding", "Awaiting Refund from Airline"),
    SUPPLIER_REFUNDED(5, "Refunding", 6, "Supplier Refunded", 6, "Supplier Refunded", "Awaiting Refund from Airline"),
    REFUNDED_IN_ADVANCE(5, "Refunding", 7, "Refunded in Advance", 7, "Refunded in Advance", "Awaiting Refund from Airline"),
    FINANCIAL_CONFIRMED(5, "Refunding", 8, "Financial Confirmed", 8, "Financial Confirmed", "Awaiting Refund from Airline"),
    REFUND_COMPLETED(6, "Refund Completed", 9, "Refunded Completed", 9, "Refunded Completed", "Refunded");
    private final int refundOrderCode;
    private final String refundOrderMsg;
    /**
     * Product and supplier codes are equal for every constant and run from 1 to 9 without gaps, so
     * those two lookups return the same constant for the same code.
     */
    private final int refundProductOrderCode;
    private final String refundProductOrderMsg;
    private final int refundSupplierOrderCode;
    private final String refundSupplierOrderMsg;
    private final String userRefundOrderMsg;

    public static RefundOrderStatusEnum fromRefundProductOrderCode(int code) {
        for (RefundOrderStatusEnum orderStatusEnum : RefundOrderStatusEnum.values()) {
            if (orderStatusEnum.getRefundProductOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    public static RefundOrderStatusEnum fromRefundSupplierOrderCode(int code) {
        for (RefundOrderStatusEnum orderStatusEnum : RefundOrderStatusEnum.values()) {
            if (orderStatusEnum.getRefundSupplierOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    /**
     * Refund codes run from 1 to 6, so 6 returns REFUND_COMPLETED and 7 throws.
     */
    public static RefundOrderStatusEnum fromRefundOrderCode(int code) {
        for (RefundOrderStatusEnum orderStatusEnum : RefundOrderStatusEnum.values()) {
            if (orderStatusEnum.getRefundOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    RefundOrderStatusEnum(int refundOrderCode, String refundOrderMsg, int refundProductOrderCode, String refundProductOrderMsg, int refundSupplierOrderCode, String refundSupplierOrderMsg, String userRefundOrderMsg) {
        this.refundOrderCode = refundOrderCode;
        this.refundOrderMsg = refundOrderMsg;
        this.refundProductOrderCode = refundProductOrderCode;
        this.refundProductOrderMsg = refundProductOrderMsg;
        this.refundSupplierOrderCode = refundSupplierOrderCode;
        this.refundSupplierOrderMsg = refundSupplierOrderMsg;
        this.userRefundOrderMsg = userRefundOrderMsg;
    }
}
