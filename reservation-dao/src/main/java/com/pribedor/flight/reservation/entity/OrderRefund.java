/*
 * Maps one row of t_order_refund to a MyBatis-Plus entity: each camel-case field maps to its
 * snake_case column, and Lombok generates getters, setters that return this for chaining, and
 * equals, hashCode and toString over every instance field. autoResultMap = true makes MyBatis-Plus
 * build a result map, so the type handler on exchangeRate also applies when rows are read, not
 * only when they are written. The string constants hold column names for query wrappers.
 */
package com.pribedor.flight.reservation.entity;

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
 * 退单总表
 * </p>
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
@TableName(value = "t_order_refund", autoResultMap = true)
@ApiModel(value = "OrderRefund对象", description = "退单总表")
public class OrderRefund implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay compatible only while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so id is null on a new object
     * until the insert writes the generated value back.
     */
    @ApiModelProperty(value = "主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty(value = "refund order")
    private String refundOrderNo;

    @ApiModelProperty(value = "orderno")
    private String orderNo;

    @ApiModelProperty(value = "工单id")
    private String caseId;

    @ApiModelProperty(value = "用户截至时间")
    private LocalDateTime userDeadline;

    @ApiModelProperty(value = "供应商截止时间")
    private LocalDateTime supplierDeadline;


    /**
     * Changing this code does not touch statusUpdateTime, which has no fill rule, so code that
     * moves the status must set that time itself.
     */
    @ApiModelProperty(value = "1：Created-创建、2：Submit To Supplier-提交给供应商、3：Supplier Has Returned-供应商已退、4：Supply Refused-供应已拒绝、5：Financial Confirmed-财务已确认、6：Refund Completed-退票完成")
    private Integer orderStatus;

    @ApiModelProperty(value = "退票类型")
    private String refundType;

    /**
     * Amounts are BigDecimal so currency arithmetic avoids binary rounding, and each amount has
     * its own currency field because user, supplier and earning totals may be in different
     * currencies.
     */
    @ApiModelProperty(value = "退款金额")
    private BigDecimal userTotal;

    @ApiModelProperty(value = "退款金额币种")
    private String userTotalCurrency;

    @ApiModelProperty(value = "供应商退金额")
    private BigDecimal supplierTotal;

    @ApiModelProperty(value = "供应商退单币种")
    private String supplierTotalCurrency;


    @ApiModelProperty(value = "预期利润")
    private BigDecimal expectedEarning;


    @ApiModelProperty(value = "预期利润币种")
    private String expectedEarningCurrency;


    /**
     * Stored as JSON text and turned back into a JSONObject by FastjsonTypeHandler; reads apply
     * the handler only because autoResultMap is enabled on the table.
     */
    @ApiModelProperty(value = "汇率")
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private JSONObject exchangeRate;

    @ApiModelProperty(value = "退票相关人")
    private String refundUser;

    @ApiModelProperty(value = "journey")
    private String journey;

    @ApiModelProperty(value = "product")
    private String product;

    @ApiModelProperty(value = "productNo")
    private String productNo;

    @ApiModelProperty(value = "productRefNo")
    private String productRefNo;


    @ApiModelProperty(value = "supplier")
    private String supplier;


    @ApiModelProperty(value = "客规")
    private String penalties;

    @ApiModelProperty(value = "供应商客规")
    private String penaltiesSupplier;


    /**
     * FieldFill.INSERT marks this for MyBatis-Plus auto-fill on insert only, so later updates do
     * not overwrite it.
     */
    @ApiModelProperty(value = "创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * FieldFill.INSERT_UPDATE marks this for auto-fill on both insert and update, unlike
     * createTime.
     */
    @ApiModelProperty(value = "更新时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    @ApiModelProperty(value = "状态更新时间")
    private LocalDateTime statusUpdateTime;

    @ApiModelProperty(value = "产品优惠类型")
    private String productOfferType;

    /**
     * createUser and updateUser carry no fill rule, so whatever code saves the entity must set
     * them.
     */
    private String createUser;

    private String updateUser;

    private String remark;


    private String gateWayType;

    @ApiModelProperty(value = "退票来源")
    private String refundSource;

    /**
     * Only some fields have a constant here: productRefNo, productOfferType, remark, gateWayType
     * and refundSource have none, so wrappers must spell those column names directly.
     */
    public static final String ID = "id";

    public static final String REFUND_ORDER_NO = "refund_order_no";

    public static final String ORDER_NO = "order_no";

    public static final String CASE_ID = "case_id";

    public static final String USER_DEADLINE = "user_deadline";

    public static final String SUPPLIER_DEADLINE = "supplier_deadline";

    public static final String ORDER_STATUS = "order_status";

    public static final String REFUND_TYPE = "refund_type";

    public static final String USER_TOTAL = "user_total";

    public static final String USER_TOTAL_CURRENCY = "user_total_currency";

    public static final String SUPPLIER_TOTAL = "supplier_total";

    public static final String SUPPLIER_TOTAL_CURRENCY = "supplier_total_currency";

    public static final String EXPECTED_EARNING = "expected_earning";

    public static final String EXPECTED_EARNING_CURRENCY = "expected_earning_currency";

    public static final String EXCHANGE_RATE = "exchange_rate";

    public static final String REFUND_USER = "refund_user";

    public static final String JOURNEY = "journey";

    public static final String PRODUCT = "product";

    public static final String PRODUCT_NO = "product_no";

    public static final String SUPPLIER = "supplier";

    public static final String PENALTIES = "penalties";

    public static final String PENALTIES_SUPPLIER = "penalties_supplier";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String STATUS_UPDATE_TIME = "status_update_time";



    public static final String CREATE_USER = "create_user";

    public static final String UPDATE_USER = "update_user";

}
