/*
 * Carries a schedule change for one order and booking code, with one
 * FlightScheduleChangeSegmentInfo per changed segment; Lombok @Data generates the accessors.
 */
package com.pribedor.flight.reservation.model.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class FlightScheduleChangeReq implements Serializable {

    private static final long serialVersionUID = -1L;

    private String traceId;

    private String orderNo;

    private String pnrCode;

    /**
     * Kept as text; no date format is checked here.
     */
    private String changeDate;

    private List<FlightScheduleChangeSegmentInfo> changDetail;
}
