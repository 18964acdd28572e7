package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Data;

@Data
public class MoneyAmount implements Serializable {
    private BigDecimal amount;
    private int decimalPlaces;
}
