package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class TripAddPassengerPurchase implements Serializable {
    private TripAddOrderPassenger passenger;
    private List<String> products;
}
