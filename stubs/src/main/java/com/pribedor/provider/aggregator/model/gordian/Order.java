package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

@Data
public class Order implements Serializable {
    private String productType;
    private String status;
    private ProductDetails productDetails;
}
