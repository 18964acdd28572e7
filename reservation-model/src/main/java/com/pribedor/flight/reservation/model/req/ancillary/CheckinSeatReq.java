/*
 * Carries one check-in seat request (identifiers, seat choice, provider references, and
 * platform-side and provider-side prices) as a plain Lombok data holder with no logic of its own.
 */
package com.pribedor.flight.reservation.model.req.ancillary;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Lombok's generated equals and hashCode compare only the fields declared here, not those
 * inherited from BaseModel.
 */
@Data
public class CheckinSeatReq extends BaseModel {

    private String checkinNo;

    private String flightNo;

    private String segmentNo;

    private String passengerNo;

    /**
     * These are primitive ints, so an unset value reads as 0 rather than null, unlike the other
     * fields.
     */
    private int checkinSeatType;

    private int seatType;

    private Map<String, String> ruleDetailMap;

    /**
     * 供应商编码
     */
    private String provider;

    /**
     * 供应商单号
     */
    private String providerOrderNo;

    private BigDecimal costPrice;

    private BigDecimal markUpPrice;

    private BigDecimal salePrice;

    /**
     * 优惠金额
     */
    private BigDecimal promotionPrice;

    private String row;

    private String column;

    private String providerProductId;

    private String tripStateHash;

    private String providerSearchId;

    // 供应商价格json
    private String supplierPriceJson;
    // 供应商币种
    private String providerCurrency;
    // 供应商成本价
    private BigDecimal providerCostPrice;
    private String providerCostPriceCurrency;
    // 供应商加价
    private BigDecimal providerMarkUpPrice;
    private String providerMarkUpPriceCurrency;
    // 供应商销售价
    private BigDecimal providerSalePrice;
    private BigDecimal providerSalePriceCurrency;
}
