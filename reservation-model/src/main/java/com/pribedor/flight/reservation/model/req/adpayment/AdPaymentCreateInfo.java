/*
 * Holds the input for creating an ad payment: the amount paid, the linked order's amount and the
 * supplier's settlement amount, each with its own currency. Lombok's @Data generates the getters,
 * setters, equals and toString.
 */
package com.pribedor.flight.reservation.model.req.adpayment;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class AdPaymentCreateInfo extends BaseModel {

    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "产品类型")
    private String productType;

    @ApiModelProperty(value = "产品订单号")
    private String productOrderNo;

    /**
     * Each amount has its own currency field, so the three amounts can differ in currency and need
     * conversion before they are compared.
     */
    @ApiModelProperty(value = "支付金额")
    private BigDecimal payAmount;

    @ApiModelProperty(value = "支付币种")
    private String payCurrency;

    @ApiModelProperty(value = "关联订单金额")
    private BigDecimal orderAmount;

    @ApiModelProperty(value = "关联订单币种")
    private String orderCurrency;

    @ApiModelProperty(value = "供应商")
    private String supplier;

    @ApiModelProperty(value = "供应商结算金额")
    private BigDecimal supplierSettleAmount;

    @ApiModelProperty(value = "供应商结算币种")
    private String supplierSettleCurrency;



}
