/*
 * Maps one row of merchant_checkin_seat_order, the supplier-side order for check-in and seat
 * services, which holds the check-in/seat order number, the provider's order number and its search
 * id. Items share its merchantCheckinSeatOrderNo. Setters chain through @Accessors(chain = true),
 * flags are 0/1 Integers, and the timestamps are marked for auto-fill.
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
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 商户值机选座订单
 */
@Data
@Accessors(chain = true)
@TableName("merchant_checkin_seat_order")
@ApiModel(value = "MerchantCheckinSeatOrder对象", description = "商户值机选座订单表")
public class MerchantCheckinSeatOrder implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("商户值机选座订单号")
    private String merchantCheckinSeatOrderNo;

    @ApiModelProperty("值机选座订单号")
    private String checkinSeatOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("币种")
    private String currency;

    @ApiModelProperty("是否包含 0-否 1-是")
    private Integer included;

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

    /**
     * Stored as a real column here, while the item class exposes providerNo only as a non-column
     * field.
     */
    @ApiModelProperty("供应商订单号")
    private String providerNo;

    @ApiModelProperty("供应商搜索ID")
    private String providerSearchId;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    /**
     * One salePrice for the whole order; items hold their own prices, and this class does not sum
     * them.
     */
    @ApiModelProperty("售价")
    private BigDecimal salePrice;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
