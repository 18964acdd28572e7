package com.pribedor.provider.aggregator.model.gordian.response;

import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.Journey;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian trip details: journeys, basket and passengers.
@Data
public class GordianGetTripResponse implements Serializable {
    private List<Journey> journeys;
    private Map<String, BasketItem> basket;
    private List<Passenger> passengers;
}
