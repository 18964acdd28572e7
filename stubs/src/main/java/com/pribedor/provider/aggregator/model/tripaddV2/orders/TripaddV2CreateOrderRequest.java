/*
 * Lombok @Data holder; local_total_price is a String, and the customer, purchase and recipient
 * types come from the tripAdd orders package.
 */
package com.pribedor.provider.aggregator.model.tripaddV2.orders;

import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddConfirmationRecipient;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCustomer;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddPassengerPurchase;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd v2 order request.
@Data
public class TripaddV2CreateOrderRequest implements Serializable {
    private String client_reference_id;
    private String local_total_price;
    private List<TripAddPassengerPurchase> passenger_purchases;
    private TripAddCustomer customer;
    private List<TripAddConfirmationRecipient> confirmation_recipients;
}
