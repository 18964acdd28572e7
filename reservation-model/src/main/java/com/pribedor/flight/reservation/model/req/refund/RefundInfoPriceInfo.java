/*
 * Holds the price details of a refund or void for one order: totals in the search and pay
 * currencies; for each passenger type (adult, child, infant) a count, a refund result and a refund
 * amount kept to two decimals; supplier unit prices with their currency; and exchange rates keyed
 * by string. It has no logic of its own.
 */
package com.pribedor.flight.reservation.model.req.refund;

import com.pribedor.infra.rate.CurrencyExchangeRate;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and chain = true makes each
 * setter return this, so new RefundInfoPriceInfo().setOrderNo(no).setAdtCount(2) builds an
 * instance in one expression.
 */
@Data
@Accessors(chain = true)
public class RefundInfoPriceInfo implements Serializable {

    /**
     * Kept fixed so instances serialized before a compatible field change still deserialize;
     * changing it makes older streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 退废票ID
     */
    private String refundPriceId;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * biz订单号
     */
    private String bizNo;

    /**
     * 总金额
     */
    private BigDecimal searchTotalPrice;

    /**
     * 货币
     */
    private String searchCurrency;

    /**
     * 货币Code
     */
    private String searchCurrencyCode;

    /**
     * 总金额
     */
    private BigDecimal payTotalPrice;

    /**
     * 货币
     */
    private String payCurrency;

    /**
     * 货币Code
     */
    private String payCurrencyCode;

    /**
     * 成人数量
     */
    private Integer adtCount;

    /**
     * 成人退款结果
     */
    private RefundPriceInfo refundAdtPriceInfo;

    /**
     * 成人应退款保留2位
     */
    private BigDecimal refundAdtPayPrice;


    /**
     * 儿童数量
     */
    private Integer chdCount;

    /**
     * 儿童退款结果
     */
    private RefundPriceInfo refundChdPriceInfo;

    /**
     * 儿童应退款保留2位
     */
    private BigDecimal refundChdPayPrice;

    /**
     * 婴儿数量
     */
    private Integer infCount;

    /**
     * 婴儿退款结果
     */
    private RefundPriceInfo refundInfPriceInfo;

    /**
     * 婴儿应退款保留2位
     */
    private BigDecimal refundInfPayPrice;
    
    /**
     * 币种
     */
    private String supplierCurrency ;
    
    /**
     * 成人单价
     */
    private BigDecimal supplierAdtPrice;
    
    /**
     * 儿童单价
     */
    private BigDecimal supplierChdPrice;
    
    /**
     * 婴儿单价
     */
    private BigDecimal supplierInfPrice;

    /**
     * 汇率信息
     */
    private Map<String, CurrencyExchangeRate> rateMap;
    
    
    
}
