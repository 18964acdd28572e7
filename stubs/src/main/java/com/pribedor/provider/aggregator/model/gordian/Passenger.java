package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.Map;
import lombok.Data;

@Data
public class Passenger implements Serializable {
    private String passengerId;
    private Map<String, Object> metadata;
}
