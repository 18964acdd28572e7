package com.pribedor.provider.aggregator.model.tripaddV2.orders;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd v2 order answer.
@Data
public class TripaddV2CreateOrderResponse implements Serializable {
    private String id;
    private String status;
    private String confirmation_code;
}
