package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripAddCustomer implements Serializable {
    private String first_name;
    private String last_name;
    private String email;
    private String phone;
}
