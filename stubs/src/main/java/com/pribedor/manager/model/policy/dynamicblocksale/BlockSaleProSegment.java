package com.pribedor.manager.model.policy.dynamicblocksale;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the manager service's segment of a block-sale routing.
@Data
public class BlockSaleProSegment implements Serializable {

    private static final long serialVersionUID = 1L;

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
    private BlockSaleBaggage baggage;
    private List<BlockSaleBaggage> baggageList;
    private List<BlockSaleBaggage> baggages;
}
