/*
 * Carries an order's new state together with its trace and order identifiers, each passenger's
 * ticket numbers and the PNR codes. Lombok's chained setters let a request be built in one
 * expression.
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
public class TicketStateUpdateRequest extends BaseModel {
    private String traceId;
    private String referredTraceId;
    private String orderNo;
    private String referenceOrderNo;
    /**
     * Its isPaid flag tells whether the update concerns an order that has been paid.
     */
    private OrderStatus state;

    private List<TicketNumber> ticketNumbers;

    private List<String> pnr;
    /**
     * Every new instance starts with this fixed supplier name unless a setter replaces it.
     */
    private String supplier = "GloryHoliday";

}
