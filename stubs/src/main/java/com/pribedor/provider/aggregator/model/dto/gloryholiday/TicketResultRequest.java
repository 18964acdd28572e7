package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;

// Stand-in for the provider aggregator's ticketing result request of a supplier order.
@Data
@Accessors(chain = true)
public class TicketResultRequest implements Serializable {
    private String provideCode;
    private String orderNo;
}
