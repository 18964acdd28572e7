/*
 * Maps t_order_record, an after-sales record for a company order. Each row holds its own recordId,
 * the order number it concerns (recordOrderNo), its time, type, status, passenger name and a
 * details text.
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
import java.time.LocalDateTime;

/**
 * 售后工单表
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_record")
@ApiModel(value = "OrderRecord对象", description = "售后工单表")
public class OrderRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("记录id")
    private String recordId;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("记录对应的订单号")
    private String recordOrderNo;

    @ApiModelProperty("记录时间")
    private LocalDateTime recordTime;

    @ApiModelProperty("记录类型")
    private String recordType;

    @ApiModelProperty("记录状态")
    private String recordStatus;

    /**
     * Per the annotation, 0 is order placement, 1 refund, 2 rebooking and 3 schedule change. The
     * entity rejects neither other codes nor null, and unboxing null into int throws
     * NullPointerException.
     */
    @ApiModelProperty("售后类型 0下单 1退票 2改签 3航变")
    private Integer afterSaleType;

    /**
     * A single text field, whereas OrderPassenger keeps firstName and lastName apart.
     */
    @ApiModelProperty("乘客")
    private String passengerName;

    @ApiModelProperty("记录详情")
    private String recordDetails;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("修改人")
    private String updateUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
