// Stand-in for Gordian's seat selector API: keeps trips as the seat widget creates them and answers basket state and trip details.
package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.gordian.response.GordianBasketCheckResponse;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class GordianSeatSelectorServiceStub implements GordianSeatSelectorService {

    /** Trips by trip id, shared with the check-in and seat stand-in that fulfils them. */
    private static final Map<String, KeptTrip> TRIPS = new ConcurrentHashMap<>();

    private static class KeptTrip {
        final GordianGetTripResponse trip;
        volatile String status = "queued";

        KeptTrip(GordianGetTripResponse trip) {
            this.trip = trip;
        }
    }

    /** Keeps a trip whose basket the customer filled in Gordian's widget; the basket starts queued. */
    @Override
    public void keepTrip(String tripId, GordianGetTripResponse trip) {
        TRIPS.put(tripId, new KeptTrip(trip));
    }

    /** Fulfils a queued basket; false when the trip is unknown or its basket is not queued. */
    static boolean fulfil(String tripId) {
        KeptTrip kept = TRIPS.get(tripId);
        if (kept == null) {
            return false;
        }
        synchronized (kept) {
            if (!"queued".equals(kept.status)) {
                return false;
            }
            kept.status = "fulfilled";
            return true;
        }
    }

    @Override
    public ProviderResult<GordianBasketCheckResponse> checkBasket(String tripId) {
        KeptTrip kept = tripId == null ? null : TRIPS.get(tripId);
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown trip " + tripId);
        }
        GordianBasketCheckResponse response = new GordianBasketCheckResponse();
        response.setStatus(kept.status);
        return ProviderResult.success(response);
    }

    @Override
    public ProviderResult<GordianGetTripResponse> getTripDetails(String tripId, boolean includeBasket) {
        KeptTrip kept = tripId == null ? null : TRIPS.get(tripId);
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown trip " + tripId);
        }
        GordianGetTripResponse response = new GordianGetTripResponse();
        response.setJourneys(kept.trip.getJourneys());
        response.setPassengers(kept.trip.getPassengers());
        if (includeBasket) {
            response.setBasket(kept.trip.getBasket());
        }
        return ProviderResult.success(response);
    }
}
