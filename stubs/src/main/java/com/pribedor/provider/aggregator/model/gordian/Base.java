package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

@Data
public class Base implements Serializable {
    private MoneyAmount inSettlementCurrency;
}
