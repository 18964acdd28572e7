package com.pribedor.manager.model.data;

// Stand-in for the manager service's price change constants: the MQ topic and tag of price change reports and the
// smallest per-adult difference (in the order currency) that is reported.
public final class PriceChangeConstants {

    public static final String topic = "priceChange";
    public static final String tag = "orderPriceChange";
    public static final Integer priceChangeMaxVal = 1;

    private PriceChangeConstants() {
    }
}
