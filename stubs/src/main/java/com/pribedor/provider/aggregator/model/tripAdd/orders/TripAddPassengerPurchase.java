package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd purchase of a passenger: the passenger and the product ids.
@Data
public class TripAddPassengerPurchase implements Serializable {
    private TripAddOrderPassenger passenger;
    private List<String> products;
}
