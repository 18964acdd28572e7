package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd passenger of an order.
@Data
public class TripAddOrderPassenger implements Serializable {
    private String first_name;
    private String last_name;
    private String age_category;
    private String gender;
    private String citizenship;
    private String date_of_birth;
}
