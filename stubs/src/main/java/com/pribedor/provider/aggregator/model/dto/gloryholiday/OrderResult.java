package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's order answer: supplier order number, PNR, status and routing.
@Data
public class OrderResult implements Serializable {
    private String orderNo;
    private String pnrCode;
    private String sessionId;
    private Integer status;
    private String msg;
    private Integer maxSeats;
    private String currency;
    private Routing routing;
}
