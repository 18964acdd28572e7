/*
 * Lombok @Data holder; the nested Validity type carries only a status String.
 */
package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian basket item.
@Data
public class BasketItem implements Serializable {
    private String productId;
    private String productType;
    private String passengerId;
    private ProductDetails productDetails;
    private Price price;
    private Validity validity;

    @Data
    public static class Validity implements Serializable {
        private String status;
    }
}
