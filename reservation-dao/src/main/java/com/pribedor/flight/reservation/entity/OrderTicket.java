/*
 * Maps one row of the t_order_ticket table as a MyBatis-Plus entity. For one passenger on one
 * segment it holds the ticket and order references, the cost and sale prices with their taxes and
 * currencies, PNR data, the issue deadline and supplier details. Lombok generates getters, setters
 * that return this so calls can be chained, toString, and equals and hashCode over every instance
 * field. Static string constants give the column names for building queries by hand.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * <p>
 * 乘客票表
 * </p>
 * //这张表有一些疑惑，票（pnr、票号）是跟一个journey,flight,segment中的哪个维度的
 * 目前不知道每一个段（去程、返程）单独的价钱
 * 所有的价钱相关的字段 以后移出去放到供应商里面
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
@TableName("t_order_ticket")
@ApiModel(value = "OrderTicket对象", description = "乘客票表(订单) //这张表有一些疑惑，票（pnr、票号）是跟一个journey,flight,segment中的哪个维度的 目前不知道每一个段（去程、返程）单独的价钱 所有的价钱相关的字段 以后移出去放到供应商里面")
public class OrderTicket implements Serializable {

    /**
     * The class is Serializable, so this fixed version id keeps stored or transferred instances
     * readable for as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this key on insert (IdType.AUTO), so it stays null until the row is
     * saved and MyBatis-Plus writes the generated value back.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 关联id
     */
    @ApiModelProperty("关联id")
    private String ticketId;

    /**
     * 总订单号
     */
    @ApiModelProperty("总订单号")
    private String orderNo;

    /**
     * 业务订单编号
     */
    @ApiModelProperty("业务订单编号")
    private String bizNo;

    /**
     * 供应订单编号(平台)
     */
    @ApiModelProperty("供应订单编号(平台)")
    private String bizSupplierNo;

    /**
     * segment_id
     */
    @ApiModelProperty("segment_id")
    private String segmentId;

    /**
     * order_passenger_id
     */
    @ApiModelProperty("order_passenger_id")
    private String passengerId;

    /**
     * 成本价
     */
    @ApiModelProperty("成本价")
    private BigDecimal costPrice;

    /**
     * 供应的币种
     */
    @ApiModelProperty("供应的币种")
    private String costCurrency;

    /**
     * 成本的税费 币种同cost
     */
    @ApiModelProperty("成本的税费 币种同cost")
    private BigDecimal costTax;

    /**
     * 销售价
     */
    @ApiModelProperty("销售价")
    private BigDecimal orderPrice;

    /**
     * 过了政策之后的币种
     */
    @ApiModelProperty("过了政策之后的币种")
    private String orderCurrency;

    /**
     * 过了政策 调价之后的税费
     */
    @ApiModelProperty("过了政策 调价之后的税费")
    private BigDecimal orderTax;

    /**
     * 票号
     */
    @ApiModelProperty("票号")
    private String ticketNo;

    /**
     * 票号回填时间
     */
    @ApiModelProperty("票号回填时间")
    private LocalDateTime fillbackTime;

    /**
     * pnr
     */
    @ApiModelProperty("pnr")
    private String pnr;

    /**
     * 航司大编
     */
    @ApiModelProperty("航司大编")
    private String airPnr;

    /**
     * 最晚出票时间
     */
    @ApiModelProperty("最晚出票时间")
    private LocalDateTime issueDeadline;

    /**
     * 报价的政策（暂留）
     */
    @ApiModelProperty("报价的政策（暂留）")
    private String priceSpecialRules;

    /**
     * 供应商
     */
    @ApiModelProperty("供应商")
    private String supplier;

    /**
     * 供应商单号
     */
    @ApiModelProperty("供应商单号")
    private String supplierOrderNo;

    /**
     * sessionId
     */
    @ApiModelProperty("sessionId")
    private String sessionId;

    /**
     * This field has no fill strategy, so the caller must set it before inserting. Otherwise it is
     * written as null.
     */
    private String createUserId;

    /**
     * The fill runs on both insert and update. It only has an effect when a MyBatis-Plus
     * MetaObjectHandler is registered to supply the value. Because equals and hashCode cover this
     * field, two copies of the same row can compare unequal after an update.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * The fill runs only on insert, so later updates keep the original creation time.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Unlike updateTime, this field is not auto-filled, so each update path has to set it
     * explicitly.
     */
    private String updateUserId;


    /**
     * Each constant below repeats MyBatis-Plus's default camelCase-to-snake_case column mapping.
     * For example, it can be used as wrapper.eq(OrderTicket.ORDER_NO, no) instead of a raw string.
     * If a field or column is renamed, the matching constant must change with it. Lombok skips
     * static fields, so these constants are not part of equals or toString.
     */
    public static final String ID = "id";

    public static final String TICKET_ID = "ticket_id";

    public static final String ORDER_NO = "order_no";

    public static final String BIZ_NO = "biz_no";

    public static final String BIZ_SUPPLIER_NO = "biz_supplier_no";

    public static final String SEGMENT_ID = "segment_id";

    /**
     * The field is passengerId but its comment names order_passenger_id. The column is
     * passenger_id, derived from the field name.
     */
    public static final String PASSENGER_ID = "passenger_id";

    public static final String COST_PRICE = "cost_price";

    public static final String COST_CURRENCY = "cost_currency";

    public static final String COST_TAX = "cost_tax";

    public static final String ORDER_PRICE = "order_price";

    public static final String ORDER_CURRENCY = "order_currency";

    public static final String ORDER_TAX = "order_tax";

    public static final String TICKET_NO = "ticket_no";

    /**
     * This is derived from fillbackTime, giving fillback_time with no underscore inside
     * "fillback".
     */
    public static final String FILLBACK_TIME = "fillback_time";

    public static final String PNR = "pnr";

    /**
     * This is derived from airPnr, giving air_pnr, which is a separate column from pnr above.
     */
    public static final String AIR_PNR = "air_pnr";

    public static final String ISSUE_DEADLINE = "issue_deadline";

    public static final String PRICE_SPECIAL_RULES = "price_special_rules";

    public static final String SUPPLIER = "supplier";

    public static final String SUPPLIER_ORDER_NO = "supplier_order_no";

    public static final String SESSION_ID = "session_id";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_USER_ID = "update_user_id";

}
