/*
 * Lombok @Data holder; routing and passengers are nested holders that start as null.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary;

import com.pribedor.provider.aggregator.model.dto.PlatformInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's check-in/seat ancillary order request.
@Data
public class CheckInAndSeatRequest implements Serializable {
    private String referredTraceId;
    private String providerId;
    private String provideCode;
    private String sessionId;
    private String orderNo;
    private String supplierOrderNo;
    private String isAfterSale;
    private String tripId;
    private String tripStateHash;
    private PlatformInfo platformInfo;
    private Routing routing;
    private List<CheckInAndSeatPassenger> passengers;
}
