/*
 * Lombok @Data holder; orders maps String keys to Order values.
 */
package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian trip.
@Data
public class Trip implements Serializable {
    private String tripId;
    private List<Journey> journeys;
    private List<Passenger> passengers;
    private Map<String, Order> orders;
}
