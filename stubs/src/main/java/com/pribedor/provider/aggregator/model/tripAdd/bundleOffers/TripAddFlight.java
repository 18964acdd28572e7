package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd flight of a bundle offer request.
@Data
public class TripAddFlight implements Serializable {
    private String number;
    private String departure_airport;
    private String destination_airport;
    private String departure_date_time;
    private String arrival_date_time;
}
