/*
 * Lombok @Data holder; price is a BigDecimal.
 */
package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd order request.
@Data
public class TripAddCreateOrderRequest implements Serializable {
    private String bundle_offer_id;
    private String client_reference_id;
    private String currency;
    private BigDecimal price;
    private List<TripAddPassengerPurchase> passenger_purchases;
    private TripAddCustomer customer;
    private List<TripAddConfirmationRecipient> confirmation_recipients;
}
