package com.pribedor.provider.aggregator.model.koala.subscriptions;

import com.pribedor.provider.aggregator.model.koala.KoalaCustomer;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscriptions data: booking number, customer and quotes.
@Data
public class KoalaSubscriptionsRequestData implements Serializable {
    private String bookingNumber;
    private KoalaCustomer customer;
    private List<KoalaReferenceQuote> quotes;
}
