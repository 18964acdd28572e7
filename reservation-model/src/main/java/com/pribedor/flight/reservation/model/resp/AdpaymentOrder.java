/*
 * Flat serializable record of one payment order: order numbers, channel and product data (two of
 * them JSON strings), three amount and currency pairs, the payer's contact fields, payment link,
 * status and times. Lombok's @Data generates accessors and value-based equals and hashCode over
 * every field.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 补款(广告支付)订单; answer copy of entity.OrderAd.
 */
@Data
public class AdpaymentOrder implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization compatible when fields are added or
     * removed; changing a field's type still breaks old streams.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty(value = "补款订单号")
    private String adOrderNo;

    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "关联用户订单号")
    private String userOrder;

    private String cid;

    private String brand;

    private String meta;

    private String market;

    @ApiModelProperty(value = "渠道")
    private String channel;

    @ApiModelProperty(value = "产品类型")
    private String productType;

    @ApiModelProperty(value = "产品订单号 json")
    private String productNo;

    @ApiModelProperty(value = "产品 json")
    private String product;

    @ApiModelProperty(value = "支付金额")
    private BigDecimal price;

    @ApiModelProperty(value = "支付币种")
    private String currency;

    @ApiModelProperty(value = "关联订单金额")
    private BigDecimal relateOrderPrice;

    @ApiModelProperty(value = "关联订单币种")
    private String relateOrderCurrency;

    private String supplier;

    @ApiModelProperty(value = "供应商结算金额")
    private BigDecimal supplierPrice;

    @ApiModelProperty(value = "供应商结算币种")
    private String supplierCurrency;

    private String firstName;

    private String lastName;

    private String email;

    private String areaCode;

    private String phone;

    private String nationality;

    @ApiModelProperty(value = "支付链接")
    private String paymentUrl;

    @ApiModelProperty(value = "过期时间")
    private LocalDateTime expirationTime;

    /**
     * This is a plain Integer: the codes 0, 1 and 2 are documented only in the annotation, and
     * null or any other value is accepted.
     */
    @ApiModelProperty(value = "支付状态 0未支付 1已支付 2失败")
    private Integer paymentStatus;

    private String paymentNo;

    private String transactionId;

    private LocalDateTime payTime;

    private BigDecimal payToBusinessAmount;

    private String businessCurrency;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String createUser;

}
