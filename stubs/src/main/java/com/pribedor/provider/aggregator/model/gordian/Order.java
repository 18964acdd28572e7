package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian order of a trip.
@Data
public class Order implements Serializable {
    private String productType;
    private String status;
    private ProductDetails productDetails;
}
