package com.pribedor.infra.rate;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the infra conversion result: the amount in the target currency.
@Data
public class CurrencyConvertPrice implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal toAmount;
}
