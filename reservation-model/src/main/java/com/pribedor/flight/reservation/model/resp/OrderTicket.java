/*
 * Holds one ticket linked to an order, business and supplier records, a segment and a passenger.
 * It carries cost and sale prices with taxes and currencies, the ticket number and fill-back time,
 * booking references, issue deadline, supplier data and audit fields.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Answer copy of entity.OrderTicket (same fields, same types).
 */
@Data
@ApiModel(value = "OrderTicket对象", description = "乘客票表(订单) //这张表有一些疑惑，票（pnr、票号）是跟一个journey,flight,segment中的哪个维度的 目前不知道每一个段（去程、返程）单独的价钱 所有的价钱相关的字段 以后移出去放到供应商里面")
public class OrderTicket implements Serializable {

    /**
     * A fixed UID keeps serialized tickets readable after fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty("关联id")
    private String ticketId;

    @ApiModelProperty("总订单号")
    private String orderNo;

    @ApiModelProperty("业务订单编号")
    private String bizNo;

    @ApiModelProperty("供应订单编号(平台)")
    private String bizSupplierNo;

    @ApiModelProperty("segment_id")
    private String segmentId;

    @ApiModelProperty("order_passenger_id")
    private String passengerId;

    /**
     * No tax amount has its own currency field, and the class does no conversion between the cost
     * and order currencies.
     */
    @ApiModelProperty("成本价")
    private BigDecimal costPrice;

    @ApiModelProperty("供应的币种")
    private String costCurrency;

    @ApiModelProperty("成本的税费 币种同cost")
    private BigDecimal costTax;

    @ApiModelProperty("销售价")
    private BigDecimal orderPrice;

    @ApiModelProperty("过了政策之后的币种")
    private String orderCurrency;

    @ApiModelProperty("过了政策 调价之后的税费")
    private BigDecimal orderTax;

    /**
     * ticketNo and fillbackTime are set separately and nothing ties one to the other, so a ticket
     * number can exist with a null fill-back time.
     */
    @ApiModelProperty("票号")
    private String ticketNo;

    @ApiModelProperty("票号回填时间")
    private LocalDateTime fillbackTime;

    @ApiModelProperty("pnr")
    private String pnr;

    @ApiModelProperty("航司大编")
    private String airPnr;

    @ApiModelProperty("最晚出票时间")
    private LocalDateTime issueDeadline;

    @ApiModelProperty("报价的政策（暂留）")
    private String priceSpecialRules;

    @ApiModelProperty("供应商")
    private String supplier;

    @ApiModelProperty("供应商单号")
    private String supplierOrderNo;

    @ApiModelProperty("sessionId")
    private String sessionId;

    private String createUserId;

    private LocalDateTime updateTime;

    private LocalDateTime createTime;

    private String updateUserId;

}
