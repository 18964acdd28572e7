package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian passenger.
@Data
public class Passenger implements Serializable {
    private String passengerId;
    private Map<String, Object> metadata;
}
