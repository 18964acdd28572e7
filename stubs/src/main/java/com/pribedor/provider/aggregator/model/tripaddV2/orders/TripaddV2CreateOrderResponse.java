package com.pribedor.provider.aggregator.model.tripaddV2.orders;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripaddV2CreateOrderResponse implements Serializable {
    private String id;
    private String status;
    private String confirmation_code;
}
