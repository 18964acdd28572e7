package com.pribedor.provider.aggregator.model.koala.subscriptions;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala subscribed contract.
@Data
public class KoalaSubscriptionContract implements Serializable {
    private String id;
    private Product product;

    @Data
    public static class Product implements Serializable {
        private String type;
    }
}
