package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd customer of an order.
@Data
public class TripAddCustomer implements Serializable {
    private String first_name;
    private String last_name;
    private String email;
    private String phone;
}
