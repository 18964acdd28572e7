/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for these fields.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's segment of a refunded passenger.
@Data
public class RefundSegmentInfo implements Serializable {
    private Integer joueneyNo;
    private Integer segmentNo;
    private String carrier;
    private String flightNumber;
    private String depAirport;
    private String depTerminal;
    private String depTime;
    private String arrAirport;
    private String arrTerminal;
    private String arrTime;
    private String operatingCarrier;
    private String operatingFlightNo;
}
