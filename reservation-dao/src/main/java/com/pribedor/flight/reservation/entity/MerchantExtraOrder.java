/*
 * Maps one row of merchant_extra_order, the supplier-side extra-product order, which holds the
 * extra order number, the provider's order number and a provider reference id. Beside currency,
 * type, flags and times, it stores a purchase price and a verify price as separate BigDecimal
 * columns. Flags are 0/1 Integers, and the two timestamps are marked for MyBatis-Plus auto-fill.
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
 * 商户额外产品订单
 */
@Data
@TableName("merchant_extra_order")
@ApiModel(value = "MerchantExtraOrder对象", description = "商户额外产品订单表")
public class MerchantExtraOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("商户额外产品订单号")
    private String merchantExtraOrderNo;

    @ApiModelProperty("额外产品订单号")
    private String extraOrderNo;

    @ApiModelProperty("供应商订单号")
    private String providerOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("币种")
    private String currency;

    /**
     * Stored apart from providerOrderNo, so a row can keep two supplier references.
     */
    @ApiModelProperty("额外产品供应商参考号")
    private String extraRefId;

    @ApiModelProperty("额外产品类型")
    private String extraType;

    @ApiModelProperty("是否售后 0-否 1-是")
    private Integer isAfterSale;

    @ApiModelProperty("是否套餐 0-否 1-是")
    private Integer isAncillaryBundle;

    @ApiModelProperty("是否自营 0-否 1-是")
    private Integer isSelf;

    @ApiModelProperty("出票时间")
    private LocalDateTime issuedTime;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty("供应商")
    private String provider;

    @ApiModelProperty("采购价")
    private BigDecimal purchasePrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * verifyPrice sits beside purchasePrice as its own column; this class never compares them, so
     * any price check happens where they are set or read.
     */
    @ApiModelProperty("验价价格")
    private BigDecimal verifyPrice;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
