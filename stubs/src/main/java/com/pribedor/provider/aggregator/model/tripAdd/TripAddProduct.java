package com.pribedor.provider.aggregator.model.tripAdd;

import java.io.Serializable;
import lombok.Data;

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
