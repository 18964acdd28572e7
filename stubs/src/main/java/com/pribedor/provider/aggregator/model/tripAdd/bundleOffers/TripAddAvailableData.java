package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd data available for a bundle offer.
@Data
public class TripAddAvailableData implements Serializable {
    private Boolean customer_phone;
    private Boolean passenger_citizenship;
    private Boolean passenger_date_of_birth;
}
