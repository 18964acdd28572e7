package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian price markup (in the settlement currency).
@Data
public class Markup implements Serializable {
    private MoneyAmount inSettlementCurrency;
}
