package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscriptions answer data: booking number and contracts.
@Data
public class KoalaSubscriptionsResponseData implements Serializable {
    private String bookingNumber;
    private List<KoalaSubscriptionContract> contracts;
}
