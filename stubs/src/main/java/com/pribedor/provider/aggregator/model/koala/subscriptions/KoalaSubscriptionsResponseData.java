package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class KoalaSubscriptionsResponseData implements Serializable {
    private String bookingNumber;
    private List<KoalaSubscriptionContract> contracts;
}
