/*
 * Maps one row of t_order_refund_ticket, a supplier-side refund ticket linked to a refund product
 * and to the original product order, onto a MyBatis-Plus entity. Lombok generates accessors whose
 * setters return this for chaining, plus equals, hashCode and toString over the declared fields.
 * Two columns hold JSON that FastjsonTypeHandler reads and writes. autoResultMap is enabled so
 * that selects also apply those handlers. The string constants at the end name the snake_case
 * columns for use in query wrappers.
 */
package com.pribedor.flight.reservation.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * <p>
 * OrderRefundTicket对象
 * </p>
 *
 */
@TableName(value = "t_order_refund_ticket", autoResultMap = true)
@ApiModel(value = "OrderRefundTicket对象", description = "退票供应商单")
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode(callSuper = false)
public class OrderRefundTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null on a new instance until an insert writes back the auto-increment value the database
     * assigns.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty(value = "退票供应商单号：自行生成")
    private String refundTicketNo;

    @ApiModelProperty(value = "t_order_refund_product的refund_biz_no")
    private String refundBizNo;

    @ApiModelProperty(value = "退票单号")
    private String refundOrderNo;

    @ApiModelProperty(value = "biz_no 原单的产品单号")
    private String bizNo;


    @ApiModelProperty(value = "t_order_refund_product的refund_biz_id")
    private String refundBizId;


    /**
     * Codes 1 to 6 follow the refund lifecycle listed in the annotation; for example, 2 means the
     * ticket was submitted to the supplier and 4 means the supplier refused it.
     */
    @ApiModelProperty(value = "1：Created-创建、2：Submit To Supplier-提交给供应商、3：Supplier Has Returned-供应商已退、4：Supply Refused-供应已拒绝、5：Financial Confirmed-财务已确认、6：Refund Completed-退票完成")
    private Integer orderStatus;


    /**
     * BigDecimal keeps the amount exact; read it together with refundAmountCurrency.
     */
    @ApiModelProperty(value = "退款金额")
    private BigDecimal refundAmount;


    @ApiModelProperty(value = "退款币种")
    private String refundAmountCurrency;


    @ApiModelProperty(value = "退款方式")
    private String refundMethod;


    @ApiModelProperty(value = "退票类型")
    private String refundType;


    @ApiModelProperty(value = "供应商")
    private String supplier;


    @ApiModelProperty(value = "供应商订单号")
    private String supplierOrderNo;


    /**
     * The type handler stores this as JSON text and parses it back into a JSONArray when the row
     * is read.
     */
    @ApiModelProperty(value = "客规")
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private JSONArray penalties;


    @ApiModelProperty(value = "jouney")
    private String journey;


    /**
     * Uses the same JSON mapping as penalties, but this column holds a single object rather than
     * an array.
     */
    @ApiModelProperty(value = "serviceDetails")
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private JSONObject serviceDetails;


    /**
     * MyBatis-Plus automatic fill sets this on insert only, provided a fill handler is configured.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;


    /**
     * No fill rule applies, so this and refundTime stay null unless callers set them explicitly.
     */
    private LocalDateTime confirmTime;


    private LocalDateTime refundTime;


    /**
     * Automatic fill sets this again on every insert and every update.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;


    private String createUser;


    private String updateUser;

    @ApiModelProperty(value = "拒绝原因")
    private String denyReason;

    /**
     * These are database column names, not Java property names, for use in building query
     * conditions.
     */
    public static final String ID = "id";

    public static final String REFUND_TICKET_NO = "refund_ticket_no";

    public static final String REFUND_BIZ_NO = "refund_biz_no";

    public static final String REFUND_ORDER_NO = "refund_order_no";

    public static final String BIZ_NO = "biz_no";

    public static final String REFUND_BIZ_ID = "refund_biz_id";

    public static final String REFUND_AMOUNT = "refund_amount";

    public static final String REFUND_AMOUNT_CURRENCY = "refund_amount_currency";

    public static final String SUPPLIER = "supplier";

    public static final String SUPPLIER_ORDER_NO = "supplier_order_no";

    public static final String ORDER_STATUS = "order_status";

    public static final String PENALTIES = "penalties";

    public static final String JOURNEY = "journey";

    public static final String SERVICE_DETAILS = "service_details";

    public static final String CREATE_TIME = "create_time";

    public static final String CONFIRM_TIME = "confirm_time";

    public static final String REFUND_TIME = "refund_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER = "create_user";

    public static final String UPDATE_USER = "update_user";

    public static final String DENY_REASON = "deny_reason";
}
