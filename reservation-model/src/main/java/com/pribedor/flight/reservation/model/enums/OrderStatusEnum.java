/*
 * Maps each order state to four views: a general code and text, a product-level code and text, a
 * supplier-level code and text, and a customer-facing message. A code from any of the three code
 * systems can be turned back into a constant. Each lookup scans values() in declaration order and
 * returns the first match, so where constants share a code the earliest declared one wins. A code
 * that matches nothing throws IllegalArgumentException.
 */
package com.pribedor.flight.reservation.model.enums;

import lombok.Getter;

import java.io.Serializable;

@Getter
public enum OrderStatusEnum implements Serializable {
    /**
     * INITIALIZED and CREATING share general code 1, so fromGeneralOrderCode(1) always yields
     * INITIALIZED.
     */
    INITIALIZED(1, "Initialized", 1, "Initialized", 1, "Initialized", null),
    CREATING(1, "Initialized", 2, "Creating", 2, "Creating", null),
    CREATED_FAILED(2, "Created Failed", 3, "Created Failed", 3, "Created Failed",null),
    /**
     * CREATED_SUCCESSFULLY, CONFIRMING_PAYMENT, PAYMENT_FAILED and CANCELING all carry supplier
     * code 4, so fromSupplierOrderCode(4) returns CREATED_SUCCESSFULLY, the first of them.
     */
    CREATED_SUCCESSFULLY(3, "Created Successfully", 4, "Created Successfully", 4, "Created Successfully", "Waiting Payment"),
    CONFIRMING_PAYMENT(4, "Confirming Payment", 5, "Confirming Payment", 4, "Created Successfully", "Confirming Payment"),
    PAYMENT_FAILED(5, "Payment Failed", 6, "Payment Failed", 4, "Created Successfully", "Waiting Payment"),
    PAYMENT_SUCCESS(6, "Payment Success", 7, "Payment Success", 5, "Payment Success", "Payment Successful"),
    ISSUING(7, "Issuing", 8, "Issuing", 6, "Issuing", "Ticketing"),
    ISSUANCE_FAILURE(8, "Issuance Failure", 9, "Issuance Failure", 7, "Issuance Failure", "Ticketing"),
    ISSUED(9, "Issued", 10, "Issued", 8, "Issued", "Booking Successfully"),
    CANCELING(10, "canceling", 11, "canceling", 4, "Created Successfully",null),
    CANCELED(11, "Canceled", 12, "Canceled", 9, "Canceled", "Canceled"),
    CLOSED(12, "Closed", 13, "Closed", 10, "Closed", "Canceled"),
    /**
     * EXPIRED reuses general code 9 of ISSUED and product code 8 of ISSUING, both declared
     * earlier, so only fromSupplierOrderCode(11) can return it.
     */
    EXPIRED(9, "Issued", 8, "Issuing", 11, "Expired", "Booking Successfully"),
    COMPLETED(13, "Completed", 14, "Completed", 12, "Completed", "Booking Successfully"),
    CLOSED_SUPPLIER(14, "Closed by supplier", 15, "Closed by supplier", 13, "Closed by supplier", "Closed"),
    CLOSED_PAX(15, "Closed by pax", 16, "Closed by pax", 14, "Closed by pax", "Closed");
    private final int generalOrderCode;
    private final String generalOrderMsg;
    private final int productOrderCode;
    private final String productOrderMsg;
    private final int supplierOrderCode;
    private final String supplierOrderMsg;
    /**
     * Null for INITIALIZED, CREATING, CREATED_FAILED and CANCELING, so callers that show it must
     * handle null.
     */
    private final String userOrderMsg;

    /**
     * Product codes run from 1 to 16, so 7 gives PAYMENT_SUCCESS while 0 or 17 throws.
     */
    public static OrderStatusEnum fromProductOrderCode(int code) {
        for (OrderStatusEnum orderStatusEnum : OrderStatusEnum.values()) {
            if (orderStatusEnum.getProductOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    public static OrderStatusEnum fromSupplierOrderCode(int code) {
        for (OrderStatusEnum orderStatusEnum : OrderStatusEnum.values()) {
            if (orderStatusEnum.getSupplierOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    public static OrderStatusEnum fromGeneralOrderCode(int code) {
        for (OrderStatusEnum orderStatusEnum : OrderStatusEnum.values()) {
            if (orderStatusEnum.getGeneralOrderCode() == code) {
                return orderStatusEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    OrderStatusEnum(int generalOrderCode, String generalOrderMsg, int productOrderCode, String productOrderMsg, int supplierOrderCode, String supplierOrderMsg, String userOrderMsg) {
        this.generalOrderCode = generalOrderCode;
        this.generalOrderMsg = generalOrderMsg;
        this.productOrderCode = productOrderCode;
        this.productOrderMsg = productOrderMsg;
        this.supplierOrderCode = supplierOrderCode;
        this.supplierOrderMsg = supplierOrderMsg;
        this.userOrderMsg = userOrderMsg;
    }
}
