/*
 * Carries one add-on product for a passenger in a reservation response: its identifiers, type,
 * provider, status, display texts and four prices, with no logic of its own.
 */
package com.pribedor.flight.reservation.model.basic;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Lombok generates accessors, equals, hashCode and toString from every field; BigDecimal equality
 * is scale-sensitive, so prices of 1.0 and 1.00 make two objects unequal.
 */
@Data
public class ExtraRS implements Serializable {

    /**
     * Changing this value stops older serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 附加产品编号
     */
    private String extraNo;

    /**
     * 乘客编号
     */
    private String passengerNo;

    /**
     * 附加产品类型
     */
    private String extraType;

    /**
     * 附加产品名称
     */
    private String extraProductName;

    /**
     * 附加产品订单号
     */
    private String extraOrderNo;

    /**
     * 附加产品退订编号
     */
    private String extraRefId;

    /**
     * 供应商
     */
    private String provider;

    /**
     * 状态
     */
    private String status;


    /**
     * 图标、文字
     */
    private Map<String,String> ruleDetailMap;

    /**
     * 成本价
     */
    private BigDecimal costPrice;

    /**
     * 报价
     */
    private BigDecimal salePrice;

    /**
     * 促销价
     */
    private BigDecimal promotionPrice;

    /**
     * 最终价格
     */
    private BigDecimal itemPrice;


}
