/*
 * Holds one row of ancillary_bundle_order, read and written through AncillaryBundleOrderMapper,
 * with Lombok generating accessors, equals, hashCode and toString over every field. Money values
 * are BigDecimal, several fields carry JSON as plain text, and the 0/1 flags are nullable
 * Integers, so an unset flag stays null rather than 0 and each check must allow for that.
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
 * 辅营套餐订单
 */
@Data
@TableName("ancillary_bundle_order")
@ApiModel(value = "AncillaryBundleOrder对象", description = "辅营套餐订单表")
public class AncillaryBundleOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so the field is null before
     * insert and MyBatis-Plus writes the generated value back after a successful insert.
     */
    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("套餐订单号")
    private String ancillaryBundleOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("套餐类型")
    private String bundleType;

    @ApiModelProperty("渠道")
    private String channel;

    @ApiModelProperty("币种")
    private String currency;

    @ApiModelProperty("折扣率")
    private BigDecimal discountRate;

    /**
     * Stored and returned as an unparsed JSON string; readers must decode it themselves.
     */
    @ApiModelProperty("汇率(JSON)")
    private String exchangeRate;

    @ApiModelProperty("是否售后 0-否 1-是")
    private Integer isAfterSale;

    @ApiModelProperty("出票时间")
    private LocalDateTime issuedTime;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("订单利润")
    private BigDecimal orderProfit;

    @ApiModelProperty("支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty("支付单号")
    private String paymentNo;

    @ApiModelProperty("每人价格")
    private BigDecimal perPersonPrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("总促销价")
    private BigDecimal totalPromotionPrice;

    @ApiModelProperty("总售价")
    private BigDecimal totalSalePrice;

    @ApiModelProperty("创建人")
    private String createUser;

    /**
     * Marked for MyBatis-Plus automatic fill on insert only.
     */
    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Marked for automatic fill on both insert and update, unlike createTime.
     */
    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
