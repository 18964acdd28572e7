package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's supplier refund request.
@Data
public class RefundOrderRequest implements Serializable {
    private String provideCode;
    private String orderNo;
    private String pnrCode;
    private String refundSerialNo;
    private Integer refundType;
    private List<RefundPassenger> refundPassenger;
}
