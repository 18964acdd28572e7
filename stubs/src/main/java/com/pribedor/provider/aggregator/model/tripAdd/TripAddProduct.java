package com.pribedor.provider.aggregator.model.tripAdd;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd product of a bundle offer and its pricing.
@Data
public class TripAddProduct implements Serializable {
    private String id;
    private Pricing pricing;

    /** Amounts as decimal strings, as callers read them with new BigDecimal(String). */
    @Data
    public static class Pricing implements Serializable {
        private String net_price;
        private String fee;
        private String total;
    }
}
