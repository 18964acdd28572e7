/*
 * Lombok @Data holder; field names are snake case, and dates and times are kept as Strings.
 */
package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import com.pribedor.provider.aggregator.model.tripAdd.TripAddPassenger;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd bundle offer request.
@Data
public class TripAddCreateBundleOfferRequest implements Serializable {
    private String bundle_id;
    private String currency;
    private String language;
    private List<TripAddPassenger> passengers;
    private TripAddAvailableData available_data;
    private List<TripAddFlight> outbound_flights;
    private List<TripAddFlight> inbound_flights;
    private TripAddDestination destination;
    private String arrival_date_time;
    private String return_date_time;
}
