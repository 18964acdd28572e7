/*
 * Passenger-level request for an ancillary extra, holding identifiers, type, provider, status, a
 * string rule map and five prices, with Lombok @Data generating the accessors, equals, hashCode
 * and toString.
 */
package com.pribedor.flight.reservation.model.req.ancillary;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

@Data
public class ExtraReq implements Serializable {
    /**
     * Fixed so that Java serialization stays compatible after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    private String extraNo;
    private String passengerNo;
    private String extraType;
    private String extraProductName;
    private String extraRefId;
    private String provider;
    private String status;
    private Map<String,String> ruleDetailMap;
    private BigDecimal costPrice;
    private BigDecimal markUpPrice;
    private BigDecimal salePrice;
    private BigDecimal promotionPrice;
    private BigDecimal itemPrice;
}
