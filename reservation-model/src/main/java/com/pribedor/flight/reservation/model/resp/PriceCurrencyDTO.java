/*
 * Pairs a BigDecimal amount with a currency string; nothing links or checks them, so either can be
 * null.
 */
package com.pribedor.flight.reservation.model.resp;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An amount with its currency.
 */
@Data
public class PriceCurrencyDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal amount;

    private String currency;
}
