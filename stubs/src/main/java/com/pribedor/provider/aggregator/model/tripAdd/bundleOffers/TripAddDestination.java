package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd destination (airport code).
@Data
public class TripAddDestination implements Serializable {
    private String iata;
}
