package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions;

import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequest;
import java.io.Serializable;
import lombok.Data;

@Data
public class KoalaSubscriptionRequestInfo implements Serializable {
    private String brand;
    private KoalaSubscriptionsRequest koalaSubscriptionsRequest;
}
