package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian base price (in the settlement currency).
@Data
public class Base implements Serializable {
    private MoneyAmount inSettlementCurrency;
}
