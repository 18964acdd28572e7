/*
 * Holds the price parts of a refund, each as a BigDecimal, in a serializable Lombok bean.
 */
package com.pribedor.flight.reservation.model.req.refund;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The setters are chained: each returns this, so a whole breakdown can be set in one expression.
 */
@Data
@Accessors(chain = true)
public class RefundPriceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal ticketPrice;

    private BigDecimal ticketTax;

    private BigDecimal cancellationFee;

    private BigDecimal serviceFee;
}
