package com.pribedor.airytrip.order.basic;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

// Stand-in for the airytrip segment detail of a schedule change.
@Data
public class SegmentDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String segmentId;
    private String segmentStatus;
    private String depAirport;
    private String arrAirport;
    private String depCityCode;
    private String arrCityCode;
    private String depCityName;
    private String arrCityName;
    private String depCountryCode;
    private String arrCountryCode;
    private String depTime;
    private String arrTime;
    private LocalDateTime depTimeDb;
    private LocalDateTime arrTimeDb;
    private String depTerminal;
    private String arrTerminal;
    private String market;
    private String operating;
    private String marketFlightNo;
    private String operatingFlightNo;
    private String cabin;
    private String cabinClass;
}
