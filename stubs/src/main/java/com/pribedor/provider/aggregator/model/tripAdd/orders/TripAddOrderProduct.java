package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd product of an order (its category).
@Data
public class TripAddOrderProduct implements Serializable {
    private String category;
}
