/*
 * Ticket state notification bean with chainable setters; equals includes BaseModel's state, but
 * the explicit @ToString prints only the six fields declared here.
 */
package com.pribedor.flight.reservation.model.gh;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Ticket state notification with per-segment ticket numbers (TicketNewNumber).
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class TicketStateUpdateNewRequest extends BaseModel {
    private String orderNo;
    private String referenceOrderNo;
    private OrderStatus state;
    /**
     * May be null or empty; nothing here checks that its size matches any segment count.
     */
    private List<TicketNewNumber> ticketNumbers;
    private String operateUser;
    private String source;
}
