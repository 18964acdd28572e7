package com.pribedor.quotation.model.response;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the quotation service's transfer between two segments.
@Data
public class Transfer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transferFromSegmentId;
    private String transferToSegmentId;
    private String transferCity;
    private String transferDuration;
    private String transferFromAirport;
    private String transferToAirport;
    private String transferFlightNumber;
    private String transferOperatingFlightNo;
    private String transferOperatingCarrier;
    private String transferArrTerminal;
    private String transferDepTerminal;
}
