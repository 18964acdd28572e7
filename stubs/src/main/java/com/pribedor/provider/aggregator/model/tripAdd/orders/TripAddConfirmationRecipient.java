package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd confirmation recipient of an order.
@Data
public class TripAddConfirmationRecipient implements Serializable {
    private String email;
}
