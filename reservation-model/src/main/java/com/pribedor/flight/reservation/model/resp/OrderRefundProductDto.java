/*
 * Carries one refund product row plus a journey string: refund and order numbers, product type,
 * passenger and ticket ids, four amounts each with its own currency string, penalty rules as JSON
 * text, method, status and audit fields.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * A refund product row (entity.OrderRefundProduct, all columns) joined with its refund order's
 * journey.
 */
@Data
public class OrderRefundProductDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty(value = "退票单号")
    private String refundOrderNo;

    @ApiModelProperty(value = "退票产品单号")
    private String refundBizNo;

    private String refundBizId;

    @ApiModelProperty(value = "业务订单号")
    private String bizNo;

    @ApiModelProperty(value = "产品订单号")
    private String productOrderNo;

    /**
     * This Integer type code has only the value 1 documented in the annotation; other values and
     * null are accepted.
     */
    @ApiModelProperty(value = "退票产品类型 1机票")
    private Integer refundOrderType;

    @ApiModelProperty(value = "退票类型")
    private String refundType;

    private String passengerId;

    private String passengerName;

    private String orderTicketId;

    /**
     * Each amount has its own currency field and nothing here converts between them. A
     * refundAmount of 100 in one currency and a refundFee of 5 in another cannot be combined
     * without a conversion.
     */
    @ApiModelProperty(value = "退款金额")
    private BigDecimal refundAmount;

    private String refundAmountCurrency;

    @ApiModelProperty(value = "退款金额(搜索币种)")
    private BigDecimal refundAmountSearch;

    private String refundAmountSearchCurrency;

    @ApiModelProperty(value = "退票费")
    private BigDecimal refundFee;

    private String refundFeeCurrency;

    @ApiModelProperty(value = "服务费")
    private BigDecimal serviceFee;

    private String serviceFeeCurrency;

    /**
     * penalties is raw JSON text, and the class neither parses nor validates it.
     */
    @ApiModelProperty(value = "退票规则 json")
    private String penalties;

    private String offerType;

    @ApiModelProperty(value = "退款方式 Cash/Voucher")
    private String refundMethod;

    @ApiModelProperty(value = "状态")
    private Integer orderStatus;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String createUser;

    private String updateUser;

    @ApiModelProperty(value = "行程")
    private String journey;
}
