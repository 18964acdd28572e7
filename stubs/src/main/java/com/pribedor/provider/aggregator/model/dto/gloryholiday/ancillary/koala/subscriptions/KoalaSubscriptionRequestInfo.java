package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions;

import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequest;
import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscriptions request of a brand.
@Data
public class KoalaSubscriptionRequestInfo implements Serializable {
    private String brand;
    private KoalaSubscriptionsRequest koalaSubscriptionsRequest;
}
