/*
 * Passenger-level insurance request carrying identifiers, type, provider, status, a string rule
 * map and prices, built on BaseModel, with Lombok @Data generating the accessors, equals, hashCode
 * and toString.
 */
package com.pribedor.flight.reservation.model.req.ancillary;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

@Data
public class InsuranceReq extends BaseModel {
    private String insuranceNo;
    private String passengerNo;
    private String insuranceType;
    private String insuranceRefId;
    private String provider;
    private String status;
    private Map<String,String> ruleDetailMap;
    private BigDecimal costPrice;
    private BigDecimal markUpPrice;
    private BigDecimal salePrice;
    private BigDecimal promotionPrice;
    private BigDecimal euTaxPrice;

    private BigDecimal itemPrice;
    /**
     * Each provider amount is paired with its own currency code string, unlike the prices above,
     * which have no currency field.
     */
    private BigDecimal providerCostPrice;
    private String providerCostPriceCurrency;
    private BigDecimal providerMarkUpPrice;
    private String providerMarkUpPriceCurrency;
    private BigDecimal providerSalePrice;
    private String providerSalePriceCurrency;
}
