package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import lombok.Data;

@Data
public class KoalaSubscriptionsResponse implements Serializable {
    private KoalaSubscriptionsResponseData data;
}
