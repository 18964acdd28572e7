package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripAddDestination implements Serializable {
    private String iata;
}
