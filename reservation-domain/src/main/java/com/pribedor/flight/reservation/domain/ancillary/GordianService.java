package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;

/**
 * Gordian seat selection: basket check, fulfilment, trip details and cancellation callbacks.
 */
public interface GordianService {

    void gordianCheckBasket(String orderNo, String tripId);

    void gordianFulfill(String orderNo, String tripId);

    GordianGetTripResponse gordianGetTripDetails(String tripId);

    Boolean gordianCancellationCompleted(String callback);
}
