package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's supplier refund answer.
@Data
public class RefundOrderResult implements Serializable {
    private String orderNo;
    private String refundSerialNo;
}
