/*
 * Maps one row of insurance_order, the order-level header for an insurance purchase;
 * InsuranceOrderItem rows share its insuranceOrderNo, orderNo and bizNo. Alongside order, channel
 * and currency fields, it records where the sale happened (pop-up, payment page), a metaClickId, a
 * cost mark-up currency and exchange rates as JSON text. All flags are 0/1 Integers, and both
 * timestamps are marked for auto-fill.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 保险订单
 */
@Data
@TableName("insurance_order")
@ApiModel(value = "InsuranceOrder对象", description = "保险订单表")
public class InsuranceOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("保险订单号")
    private String insuranceOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("渠道")
    private String channel;

    /**
     * Held apart from currency, so the two can differ; exchangeRate is the only conversion data
     * stored on the row.
     */
    @ApiModelProperty("成本加价币种")
    private String costMarkUpCurrency;

    @ApiModelProperty("币种")
    private String currency;

    /**
     * Raw JSON text with no type handler, unlike the List columns of IssueConfig, so callers parse
     * it themselves.
     */
    @ApiModelProperty("汇率(JSON)")
    private String exchangeRate;

    @ApiModelProperty("是否包含 0-否 1-是")
    private Integer included;

    @ApiModelProperty("是否售后 0-否 1-是")
    private Integer isAfterSale;

    @ApiModelProperty("是否套餐 0-否 1-是")
    private Integer isAncillaryBundle;

    @ApiModelProperty("是否弹窗购买 0-否 1-是")
    private Integer isPopUps;

    @ApiModelProperty("出票时间")
    private LocalDateTime issuedTime;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("metaClickId")
    private String metaClickId;

    @ApiModelProperty("是否支付页购买 0-否 1-是")
    private Integer onPaymentPage;

    @ApiModelProperty("支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty("产品供应商")
    private String productProvider;

    @ApiModelProperty("产品类型")
    private String productType;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Two totals are kept as their own columns, not summed from the items by this class, so they
     * change only when set directly.
     */
    @ApiModelProperty("总促销价")
    private BigDecimal totalPromotionPrice;

    @ApiModelProperty("总售价")
    private BigDecimal totalSalePrice;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
