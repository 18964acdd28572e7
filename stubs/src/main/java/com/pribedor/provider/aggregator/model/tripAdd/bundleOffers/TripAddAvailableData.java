package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripAddAvailableData implements Serializable {
    private Boolean customer_phone;
    private Boolean passenger_citizenship;
    private Boolean passenger_date_of_birth;
}
