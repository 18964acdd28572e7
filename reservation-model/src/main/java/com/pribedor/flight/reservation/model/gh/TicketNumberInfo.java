/*
 * Describes one issued ticket on a flight segment: departure and arrival airports, trip type,
 * segment number, airline, ticket number and PNR. Every field is a plain string, and Lombok
 * generates chained accessors.
 */
package com.pribedor.flight.reservation.model.gh;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class TicketNumberInfo extends BaseModel {
    private String depAirport;
    private String arrAirport;
    private String tripType;
    private String segmentNo;
    private String airlineCode;
    private String ticketNumber;
    private String pnr;

}
