package com.pribedor.infra.rate;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the infra exchange rate: the rate from one currency to another and where it came from.
@Data
public class CurrencyExchangeRate implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal exChangeRate;
    private ExChangeRateSource exChangeRateSource;
}
