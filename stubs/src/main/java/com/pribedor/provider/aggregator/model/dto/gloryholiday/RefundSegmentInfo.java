package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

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
