/*
 * Carries the details of an insurance order request as mutable fields, with Lombok generating the
 * getters, setters, equals, hashCode and toString. It extends BaseModel, but callSuper = false
 * means equals and hashCode compare only the fields declared here, so two requests that differ
 * only in inherited state count as equal.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.req.ancillary.InsuranceReq;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class InsuranceOrderReq extends BaseModel {

    private String orderNo;

    private String bizNo;

    //是否包含
    private Boolean included;

    /**
     * These flags are Boolean wrappers, so each can be null as well as true or false, and unboxing
     * a null one throws a NullPointerException.
     */
    private Boolean isAfterSale;

    private Boolean isAncillaryBundle;

    private Boolean onPaymentPage;

    private Boolean isPopUps;

    private List<InsuranceReq> insuranceList;

    private String currency;

    private String costMarkUpCurrency;

    private BigDecimal totalSalePrice;

    private BigDecimal totalPromotionPrice;

    private Map<String, String> insuranceOrderRuleDetailMap;

    private String productType;

    private String productProvider;

    private String referenceId;

    private BigDecimal bundlePrice;


}
