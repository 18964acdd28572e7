package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian money amount (amount and decimal places).
@Data
public class MoneyAmount implements Serializable {
    private BigDecimal amount;
    private int decimalPlaces;
}
