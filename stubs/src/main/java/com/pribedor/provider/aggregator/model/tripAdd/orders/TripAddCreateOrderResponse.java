package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd order answer.
@Data
public class TripAddCreateOrderResponse implements Serializable {
    private String id;
    private String status;
    private String confirmation_code;
    private List<TripAddOrderProduct> products;
}
