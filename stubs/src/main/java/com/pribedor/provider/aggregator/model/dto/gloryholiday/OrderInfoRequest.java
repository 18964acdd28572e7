package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;

// Stand-in for the provider aggregator's supplier order lookup request.
@Data
@Accessors(chain = true)
public class OrderInfoRequest implements Serializable {
    private String provideCode;
    private String orderNo;
    private String platformOrderNo;
}
