package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

@Data
public class RefundOrderResult implements Serializable {
    private String orderNo;
    private String refundSerialNo;
}
