package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.gloryholiday.UpstreamInfo;
import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Data;

// Stand-in for the provider aggregator's ticketing request of a supplier order.
@Data
public class TicketRequest implements Serializable {
    private String sessionId;
    private String provideCode;
    private String orderNo;
    private String platformOrderNo;
    private String payCurrency;
    private BigDecimal payPrice;
    private UpstreamInfo upstreamInfo;
}
