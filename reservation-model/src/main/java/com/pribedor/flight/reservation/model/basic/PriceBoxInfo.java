/*
 * Carries one price box for a passenger type. It holds cost, sale, order and promotion amounts,
 * their taxes, and a currency code for each.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.pojo.markUp.DiscountMarkupPolicyInfo;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;
import java.util.Map;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class PriceBoxInfo extends BaseModel {

    private String costCurrency;
    private BigDecimal costPrice;
    private BigDecimal salePrice;
    private BigDecimal orderPrice;
    private BigDecimal orderTax;
    private String orderCurrency;
    private BigDecimal promotionPrice;
    private String promotionCurrency;
    private BigDecimal costTax;
    private BigDecimal saleTax;
    private BigDecimal promotionTax;
    private String passengerType;

    /**
     * Rule details keyed by string; nothing here initializes the map, so it stays null until it is
     * set.
     */
    private Map<String, String> ruleDetails;

    private DiscountMarkupPolicyInfo discountMarkupPolicyInfo;

    /**
     * A boxed Double, so it can be null, which a primitive cannot.
     */
    private Double autoPriceChasing;
}
