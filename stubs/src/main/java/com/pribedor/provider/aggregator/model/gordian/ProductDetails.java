package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian product details (journey, segment, passenger, seat).
@Data
public class ProductDetails implements Serializable {
    private String journeyId;
    private String segmentId;
    private String passengerId;
    private Integer row;
    private String column;
}
