/*
 * Maps one row of the t_order_general master order table through MyBatis-Plus, with Lombok
 * generating accessors whose setters return the object so calls can be chained. Equality and hash
 * codes come from this class's own fields alone. The after-sale flag adds up flight change 4,
 * rebooking 2 and refund 1, so a value of 5 records a flight change plus a refund. The string
 * constants supply column names for query conditions.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 订单总单表
 */
@Data
@Accessors(chain = true)
@TableName("t_order_general")
@ApiModel(value = "OrderGeneral对象", description = "订单总单表")
@EqualsAndHashCode(callSuper = false)
public class OrderGeneral implements Serializable {

    /**
     * Fixed serialization version; keep it unchanged so instances serialized earlier can still be
     * read after fields are edited.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("公司内部总订单号")
    private String orderNo;

    @ApiModelProperty("品牌")
    private String brand;

    @ApiModelProperty("订单来源")
    private String cid;

    @ApiModelProperty("meta名称")
    private String meta;

    @ApiModelProperty("市场")
    private String market;

    @ApiModelProperty("订单类型")
    private String orderType;

    /**
     * BigDecimal keeps amounts exact; each price is paired with the currency field right after it,
     * so cost, order and payment amounts may be in different currencies and should not be mixed
     * without checking them.
     */
    @ApiModelProperty("成本价格")
    private BigDecimal costPrice;

    @ApiModelProperty("成本价格币种")
    private String costCurrency;

    @ApiModelProperty("生单价格")
    private BigDecimal orderPrice;

    @ApiModelProperty("生单价格币种")
    private String orderCurrency;

    @ApiModelProperty("支付价格")
    private BigDecimal payPrice;

    @ApiModelProperty("支付币种")
    private String payCurrency;

    @ApiModelProperty("总订单状态")
    private Integer orderStatus;

    @ApiModelProperty("traceId")
    private String traceId;

    @ApiModelProperty("订单支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty("出票时间")
    private LocalDateTime issuedTime;
    /**
     * 订单售后标识 航变4-改签2-退票1 累加
     */
    @ApiModelProperty("订单售后标识 航变4-改签2-退票1 累加")
    private Integer orderAfterSale;

    @ApiModelProperty("创建时间")
    private LocalDateTime createTime;

    @ApiModelProperty("Initiate时间")
    private LocalDateTime initiateCreateTime;

    @ApiModelProperty("meta跳转时间")
    private LocalDateTime jumpTime;

    @ApiModelProperty("修改时间")
    private LocalDateTime updateTime;

    @ApiModelProperty("close_time")
    private LocalDateTime closeTime;

    @ApiModelProperty("创建人")
    private String createUserId;

    @ApiModelProperty("修改人")
    private String updateUserId;

    @ApiModelProperty("azTraceId")
    private String azTraceId;
    /**
     * 是否订单复用
     */
    @ApiModelProperty("是否订单复用")
    private Integer orderReuse;

    /**
     * Marked as absent from the table, so MyBatis-Plus leaves it out of generated SQL and it only
     * carries data in memory.
     */
    @TableField(exist = false)
    private String costPriceInfo;

    /**
     * Column names spelled in snake_case, for query and update wrappers where the database column
     * name rather than the Java field name is required.
     */
    public static final String ID = "id";

    public static final String ORDER_NO = "order_no";

    public static final String BRAND = "brand";

    public static final String CID = "cid";

    public static final String META = "meta";

    public static final String MARKET = "market";

    public static final String ORDER_TYPE = "order_type";

    public static final String COST_PRICE = "cost_price";

    public static final String COST_CURRENCY = "cost_currency";

    public static final String ORDER_PRICE = "order_price";

    public static final String ORDER_CURRENCY = "order_currency";

    public static final String PAY_PRICE = "pay_price";

    public static final String PAY_CURRENCY = "pay_currency";

    public static final String ORDER_STATUS = "order_status";

    public static final String TRACE_ID = "trace_id";

    public static final String PAY_TIME = "pay_time";

    public static final String ISSUED_TIME = "issued_time";

    public static final String ORDER_AFTER_SALE = "order_after_sale";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CLOSE_TIME = "close_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";
    public static final String INITIATE_CREATE_TIME = "initiate_create_time";
    public static final String AZ_TRACE_ID = "az_trace_id";
    public static final String ORDER_REUSE = "order_reuse";
    public static final String EXPECT_PROFIT = "expect_profit";

}
