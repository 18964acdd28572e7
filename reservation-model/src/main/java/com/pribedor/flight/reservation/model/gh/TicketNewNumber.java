/*
 * Holds one passenger's ticketing result, where each ticket number carries its own segment
 * details. Lombok supplies accessors, chained setters that return this, and equality that includes
 * BaseModel's fields.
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
public class TicketNewNumber extends BaseModel {
    private String cardNum;
    private List<TicketNumberInfo> ticketNumbers;
    private String passenger;
    private String birthday;
}
