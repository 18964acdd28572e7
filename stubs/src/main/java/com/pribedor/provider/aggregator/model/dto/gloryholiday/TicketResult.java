package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's ticketing answer (the supplier order number).
@Data
public class TicketResult implements Serializable {
    private String orderNo;
}
