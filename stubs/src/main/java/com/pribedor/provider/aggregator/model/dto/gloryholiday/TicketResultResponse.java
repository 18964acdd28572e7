package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.gloryholiday.GHTicketNoItem;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's ticketing result: the ticket numbers per flight.
@Data
public class TicketResultResponse implements Serializable {
    private List<GHTicketNoItem> ticketNoItems;
}
