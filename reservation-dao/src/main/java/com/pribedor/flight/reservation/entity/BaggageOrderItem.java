/*
 * Holds one row of baggage_order_item, read and written through BaggageOrderItemMapper, with
 * Lombok's @Data generating accessors, equals, hashCode and toString over every field. Each row
 * carries String codes for its parent order, passenger, segment and flight rather than object
 * references. It keeps both planned and real profit figures as BigDecimal, and ruleDetailMap
 * carries JSON as text.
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
 * 行李订单子项
 */
@Data
@TableName("baggage_order_item")
@ApiModel(value = "BaggageOrderItem对象", description = "行李订单子项表")
public class BaggageOrderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key; null until insert, then filled in by MyBatis-Plus.
     */
    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("行李子项编号")
    private String baggageNo;

    /**
     * Same name and type as BaggageOrder.baggageOrderNo; no reference is declared, so item and
     * order are tied only by equal values.
     */
    @ApiModelProperty("行李订单号")
    private String baggageOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("行李类型")
    private String baggageCategory;

    @ApiModelProperty("行李规格")
    private String baggageSpecifications;

    @ApiModelProperty("航班编号")
    private String flightNo;

    @ApiModelProperty("子项利润")
    private BigDecimal itemProfit;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("加价金额")
    private BigDecimal markUpPrice;

    @ApiModelProperty("乘客编号")
    private String passengerNo;

    @ApiModelProperty("促销价")
    private BigDecimal promotionPrice;

    @ApiModelProperty("实际子项利润")
    private BigDecimal realItemProfit;

    @ApiModelProperty("实际供应商利润")
    private BigDecimal realSupplierProfit;

    /**
     * Stored as an unparsed JSON string; readers must decode it themselves.
     */
    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("售价")
    private BigDecimal salePrice;

    @ApiModelProperty("航段编号")
    private String segmentNo;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("供应商")
    private String supplier;

    @ApiModelProperty("供应商利润")
    private BigDecimal supplierProfit;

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
