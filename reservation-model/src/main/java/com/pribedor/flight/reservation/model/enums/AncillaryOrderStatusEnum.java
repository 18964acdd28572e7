package com.pribedor.flight.reservation.model.enums;

/**
 * Status of an ancillary product order by its stored product order code; the names match
 * OrderStatusEnum's for the same product code.
 */
public enum AncillaryOrderStatusEnum {
    INITIALIZED(1),
    CREATING(2),
    CREATED_FAILED(3),
    CREATED_SUCCESSFULLY(4),
    CONFIRMING_PAYMENT(5),
    PAYMENT_FAILED(6),
    PAYMENT_SUCCESS(7),
    ISSUING(8),
    ISSUANCE_FAILURE(9),
    ISSUED(10),
    CANCELING(11),
    CANCELED(12),
    CLOSED(13),
    COMPLETED(14),
    CLOSED_SUPPLIER(15),
    CLOSED_PAX(16);

    private final int value;

    AncillaryOrderStatusEnum(int value) {
        this.value = value;
    }

    /**
     * Unknown codes throw IllegalArgumentException.
     */
    public static AncillaryOrderStatusEnum fromValue(int value) {
        for (AncillaryOrderStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + value);
    }
}
