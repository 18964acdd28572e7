/*
 * Mutable baggage record tied to a flight, segment and passenger by string identifiers, carrying
 * rule details, a status and three BigDecimal prices; Lombok generates its accessors and toString.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.Map;

@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class Baggage extends BaseModel {
    private String baggageNo;
    private String baggageOrderNo;
    private String flightNo;
    private String flightId;
    private String segmentNo;
    private String passengerNo;
    private String baggageCategory;
    private String baggageSpecifications;
    private Map<String, String> ruleDetailMap;
    private String status;
    private BigDecimal costPrice;
    private BigDecimal salePrice;
    private BigDecimal promotionPrice;

}
