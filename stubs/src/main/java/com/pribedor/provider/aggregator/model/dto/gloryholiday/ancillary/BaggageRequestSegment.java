/*
 * Lombok @Data holder; followOrder is a primitive boolean, so it defaults to false and is never
 * null.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's segment of a baggage request.
@Data
public class BaggageRequestSegment implements Serializable {
    private Integer segmentIndex;
    private String flightNumber;
    private String depAirPort;
    private String arrAirPort;
    private String depTime;
    private String tripType;
    private boolean followOrder;
    private Integer productType;
    private BaggageRequestPassenger passenger;
}
