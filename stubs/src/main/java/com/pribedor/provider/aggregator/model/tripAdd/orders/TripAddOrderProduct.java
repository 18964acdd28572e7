package com.pribedor.provider.aggregator.model.tripAdd.orders;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripAddOrderProduct implements Serializable {
    private String category;
}
