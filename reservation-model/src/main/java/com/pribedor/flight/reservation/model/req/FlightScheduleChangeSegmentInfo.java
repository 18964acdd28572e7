/*
 * Describes one changed segment as two matching sets of string fields, the original flight and its
 * replacement, each with flight number, times, airports and terminals.
 */
package com.pribedor.flight.reservation.model.req;

import java.io.Serializable;

import lombok.Data;

@Data
public class FlightScheduleChangeSegmentInfo implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Kind of change as a nullable Integer; this class defines no allowed values.
     */
    private Integer changeType;

    private String originFlightNo;

    /**
     * Times are plain strings with no format enforced, so comparing them needs parsing first.
     */
    private String originDepartureTime;

    private String originArriveTime;

    private String originDepartureAirport;

    private String originArriveAirport;

    private String originDepartureTerminal;

    private String originArriveTerminal;

    // 航变信息
    private String newFlightNo;

    private String newDepartureTime;

    private String newArriveTime;

    private String newDepartureAirport;

    private String newArriveAirport;

    private String newDepartureTerminal;

    private String newArriveTerminal;

}
