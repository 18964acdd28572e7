package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscriptions request.
@Data
public class KoalaSubscriptionsRequest implements Serializable {
    private KoalaSubscriptionsRequestData data;
}
