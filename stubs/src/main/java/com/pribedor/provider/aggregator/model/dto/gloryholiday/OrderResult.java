package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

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
