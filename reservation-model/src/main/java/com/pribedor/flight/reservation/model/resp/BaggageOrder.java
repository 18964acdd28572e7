/*
 * Response model for the baggage ancillary of one order: its status, flags for inclusion,
 * after-sale and product packaging, the baggage items, and price totals.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Baggage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@ApiModel(value = "辅营行李")
public class BaggageOrder extends BaseModel {
    @ApiModelProperty(value = "行李订单号")
    private String baggageOrderNo;
    @ApiModelProperty(value = "状态")
    private String status;
    @ApiModelProperty(value = "订单号")
    private String orderNo;
    @ApiModelProperty(value = "是否包含在订单里")
    private Boolean included;
    @ApiModelProperty(value = "是否是售后")
    private Boolean isAfterSale;
    @ApiModelProperty(value = "是否产品打包")
    private Boolean isProductPackage;
    @ApiModelProperty(value = "行李列表")
    private List<Baggage> baggageList;
    @ApiModelProperty(value = "币种")
    private String currency;
    /**
     * This guide-price total and the promotion total below are both in the currency field;
     * BigDecimal keeps them as exact decimals.
     */
    @ApiModelProperty(value = "指导价")
    private BigDecimal totalSalePrice;
    @ApiModelProperty(value = "促销价")
    private BigDecimal totalPromotionPrice;
    /**
     * Unlike the other fields, this flag has no API documentation.
     */
    private Boolean isTicketSelf;
    /**
     * Each key is a promotion rule id and each value is that rule's content as an unparsed JSON
     * string.
     */
    @ApiModelProperty(value = "促销规则 key:id value:内容json")
    private Map<String, String> baggageOrderRuleDetailMap;
}
