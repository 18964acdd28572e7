/*
 * Lombok @Data holder; isAfterSale is a String, not a boolean.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's baggage ancillary order request.
@Data
public class BaggageRequest implements Serializable {
    private String provideCode;
    private String sessionId;
    private String supplierOrderNo;
    private String supplierApiOrderNo;
    private String isAfterSale;
    private List<BaggageRequestSegment> segments;
}
