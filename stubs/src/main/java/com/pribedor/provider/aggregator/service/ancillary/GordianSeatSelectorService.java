package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.gordian.response.GordianBasketCheckResponse;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;

// Stand-in for the provider aggregator's Gordian seat selector service (Dubbo).
public interface GordianSeatSelectorService {

    ProviderResult<GordianBasketCheckResponse> checkBasket(String tripId);

    ProviderResult<GordianGetTripResponse> getTripDetails(String tripId, boolean includeBasket);

    /** Stands for Gordian's seat widget creating the trip: keeps a trip whose basket the customer filled; the basket starts queued. */
    void keepTrip(String tripId, GordianGetTripResponse trip);
}
