package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.v2.offers;

import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderRequest;
import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd v2 order request of an offer.
@Data
public class TripaddV2CreateOrderRequestInfo implements Serializable {
    private String offerId;
    private TripaddV2CreateOrderRequest tripaddV2CreateOrderRequest;
}
