/*
 * Holds one row of ancillary_bundle_order_item, read and written through
 * AncillaryBundleOrderItemMapper. Lombok's @Data generates accessors, equals, hashCode and
 * toString over every field. Prices and profits are BigDecimal, ruleDetailMap is JSON kept as
 * text, and logicalDelete and status are nullable Integers.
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
 * 辅营套餐订单子项
 */
@Data
@TableName("ancillary_bundle_order_item")
@ApiModel(value = "AncillaryBundleOrderItem对象", description = "辅营套餐订单子项表")
public class AncillaryBundleOrderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key; null until insert, then filled in by MyBatis-Plus.
     */
    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("套餐子项编号")
    private String ancillaryBundleNo;

    /**
     * Same name and type as AncillaryBundleOrder.ancillaryBundleOrderNo; the entity declares no
     * reference between them, so rows belong together only through equal values.
     */
    @ApiModelProperty("套餐订单号")
    private String ancillaryBundleOrderNo;

    @ApiModelProperty("辅营供应商原始订单号")
    private String bundleCategoryOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("套餐子项类型")
    private String bundleCategory;

    @ApiModelProperty("子产品明细规格")
    private String bundleSpecifications;

    @ApiModelProperty("成本价")
    private BigDecimal costPrice;

    @ApiModelProperty("子项利润")
    private BigDecimal itemProfit;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("加价金额")
    private BigDecimal markUpPrice;

    @ApiModelProperty("每人子项价格")
    private BigDecimal perPersonItemPrice;

    @ApiModelProperty("促销价")
    private BigDecimal promotionPrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("售价")
    private BigDecimal salePrice;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("创建人")
    private String createUser;

    /**
     * Marked for MyBatis-Plus automatic fill on insert only.
     */
    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Marked for automatic fill on both insert and update.
     */
    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
