package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscriptions answer.
@Data
public class KoalaSubscriptionsResponse implements Serializable {
    private KoalaSubscriptionsResponseData data;
}
