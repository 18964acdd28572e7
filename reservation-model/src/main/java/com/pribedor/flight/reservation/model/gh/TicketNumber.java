/*
 * Holds one passenger's ticketing record with bare ticket-number strings instead of per-segment
 * detail. Lombok generates accessors, chained setters that return this, and equality that includes
 * BaseModel state.
 */
package com.pribedor.flight.reservation.model.gh;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class TicketNumber extends BaseModel {
    private String cardNum;
    private List<String> ticketNumbers;
    private String passenger;
    private String birthday;

}
