package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's segment of a supplier routing.
@Data
public class ProSegment implements Serializable {
    private Integer routeType;
    private Integer segmentIndex;
    private Integer group;
    private String carrier;
    private String flightNumber;
    private String airlineCode;
    private String operatingCarrier;
    private String operatingFlightNo;
    private boolean codeShare;
    private String aircraftCode;
    private String cabin;
    private String cabinClass;
    private String fareBasis;
    private String depAirport;
    private String arrAirport;
    private String depTerminal;
    private String arrTerminal;
    private String depTime;
    private String arrTime;
    private String stopCities;
    private String stopAirports;
    private String duration;
    private Baggage baggage;
    private List<Baggage> baggageList;
    private List<Baggage> baggages;
}
