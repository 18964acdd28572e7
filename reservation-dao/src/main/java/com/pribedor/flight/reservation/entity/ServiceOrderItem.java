/*
 * Maps one row of service_order_item, one part of a service-package order, through MyBatis-Plus
 * with plain Lombok accessors. Each item carries the serviceOrderNo of its ServiceOrder, the
 * company's overall order number, the business order number, and the passenger it is for.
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
 * 服务包订单子项
 */
@Data
@TableName("service_order_item")
@ApiModel(value = "ServiceOrderItem对象", description = "服务包订单子项表")
public class ServiceOrderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("服务包子项编号")
    private String serviceNo;

    @ApiModelProperty("服务包订单号")
    private String serviceOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("乘客编号")
    private String passengerNo;

    @ApiModelProperty("促销价")
    private BigDecimal promotionPrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("售价")
    private BigDecimal salePrice;

    @ApiModelProperty("服务类型")
    private String serviceCategory;

    @ApiModelProperty("服务规格")
    private String serviceSpecifications;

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
