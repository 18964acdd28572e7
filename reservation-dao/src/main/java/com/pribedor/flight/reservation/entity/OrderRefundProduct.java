/*
 * Maps t_order_refund_product, one refunded product line of a refund order (refundOrderNo). It
 * points to the business order, the product order, the passenger and the ticket it refunds. The
 * amount returned to the user is held twice, once in its own currency and once in the search
 * currency, next to the refund fee and service fee, each with its own currency field. The entity
 * only stores these figures and computes none of them.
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
 * 退单产品明细
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_refund_product")
@ApiModel(value = "OrderRefundProduct对象", description = "退单产品明细")
public class OrderRefundProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("退单号")
    private String refundOrderNo;

    @ApiModelProperty("退款业务单号")
    private String refundBizNo;

    @ApiModelProperty("退款业务id")
    private String refundBizId;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("产品订单号")
    private String productOrderNo;

    @ApiModelProperty("乘客id")
    private String passengerId;

    @ApiModelProperty("乘客姓名")
    private String passengerName;

    @ApiModelProperty("票号id")
    private String orderTicketId;

    /**
     * The annotation lists only 1, for air ticket.
     */
    @ApiModelProperty("退款产品类型 1机票")
    private Integer refundOrderType;

    @ApiModelProperty("退票类型")
    private String refundType;

    @ApiModelProperty("退款方式")
    private String refundMethod;

    @ApiModelProperty("状态")
    private Integer orderStatus;

    /**
     * Each amount has its own currency field, so refundAmount, refundFee and serviceFee can be
     * added or subtracted only when those fields match. The generated equals also compares
     * BigDecimal scale, so 5.0 and 5.00 count as different.
     */
    @ApiModelProperty("退给用户金额")
    private BigDecimal refundAmount;

    @ApiModelProperty("退给用户金额币种")
    private String refundAmountCurrency;

    @ApiModelProperty("退给用户金额(搜索币种)")
    private BigDecimal refundAmountSearch;

    @ApiModelProperty("搜索币种")
    private String refundAmountSearchCurrency;

    @ApiModelProperty("退票费")
    private BigDecimal refundFee;

    @ApiModelProperty("退票费币种")
    private String refundFeeCurrency;

    @ApiModelProperty("服务费")
    private BigDecimal serviceFee;

    @ApiModelProperty("服务费币种")
    private String serviceFeeCurrency;

    /**
     * JSON text stored as given; nothing here parses it.
     */
    @ApiModelProperty("客规, JSON文本")
    private String penalties;

    @ApiModelProperty("OfferType")
    private String offerType;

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
