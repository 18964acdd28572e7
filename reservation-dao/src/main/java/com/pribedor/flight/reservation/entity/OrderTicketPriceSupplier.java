/*
 * Maps one row of t_order_ticket_price_supplier through MyBatis-Plus, holding a passenger's
 * supplier pricing for an order: the quoted cost, currency and tax, beside what the supplier
 * returned when the order was created. Lombok generates accessors whose setters return the
 * instance, so several fields can be set in one chained expression. Equality and hash code cover
 * every instance field, the null id included. The string constants give column names for building
 * query conditions by hand.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 票价表实体类
 */
@TableName("t_order_ticket_price_supplier")
@ApiModel(value = "OrderTicketPriceSupplier对象", description = "票价表")
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class OrderTicketPriceSupplier implements Serializable {

    /**
     * Keep fixed so serialized instances stay readable after field changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Null until the database assigns it on insert, so it cannot identify a record that was only
     * built in memory.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    @ApiModelProperty(value = "关联id")
    private String ticketPriceSupplierId;

    @ApiModelProperty(value = "总订单号")
    private String orderNo;

    @ApiModelProperty(value = "业务订单编号")
    private String bizNo;

    @ApiModelProperty(value = "供应商编号")
    private String bizSupplierNo;

    /**
     * Stored in passenger_id by the default camel-case-to-underscore mapping, as PASSENGER_ID
     * spells out, although the API description names it order_passenger_id.
     */
    @ApiModelProperty(value = "order_passenger_id")
    private String passengerId;

    /**
     * BigDecimal amounts carry no currency of their own, so costPrice is read together with
     * costCurrency, and costTax is described as using that same currency.
     */
    @ApiModelProperty(value = "成本价")
    private BigDecimal costPrice;

    @ApiModelProperty(value = "供应的币种")
    private String costCurrency;

    @ApiModelProperty(value = "成本的税费 币种同cost")
    private BigDecimal costTax;

    @ApiModelProperty(value = "报价的政策（暂留）")
    private String priceSpecialRules;

    /**
     * supplierOrderPrice and supplierOrderCostPrice share one API description, so tell them apart
     * by field name, not by the generated documentation.
     */
    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderPrice;

    @ApiModelProperty(value = "供应商生单返回的币种")
    private String supplierOrderCurrency;

    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderCostPrice;

    @ApiModelProperty(value = "成本的税费 币种同cost")
    private BigDecimal supplierOrderCostTax;

    /**
     * Filled by the registered MyBatis-Plus fill handler on insert, while updateTime is filled on
     * both insert and update.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill =  FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    /**
     * Unlike the two timestamps these have no fill annotation, so the fill handler leaves them
     * alone and callers must set them before insert or update.
     */
    private String createUserId;
    private String updateUserId;

    // 字段名常量
    public static final String ID = "id";
    /**
     * The constant name drops "supplier", but its value is the column behind
     * ticketPriceSupplierId.
     */
    public static final String TICKET_PRICE_ID = "ticket_price_supplier_id";
    public static final String ORDER_NO = "order_no";
    public static final String BIZ_NO = "biz_no";
    public static final String PASSENGER_ID = "passenger_id";
    public static final String COST_PRICE = "cost_price";
    public static final String COST_CURRENCY = "cost_currency";
    public static final String COST_TAX = "cost_tax";
    public static final String PRICE_SPECIAL_RULES = "price_special_rules";
    public static final String CREATE_TIME = "create_time";
    public static final String UPDATE_TIME = "update_time";
    public static final String CREATE_USER_ID = "create_user_id";
    public static final String UPDATE_USER_ID = "update_user_id";

    /**
     * These four columns hold what the supplier returned when the order was created, kept beside
     * the quoted cost columns.
     */
    public static final String SUPPLIER_ORDER_PRICE = "supplier_order_price";
    public static final String SUPPLIER_ORDER_CURRENCY = "supplier_order_currency";
    public static final String SUPPLIER_ORDER_COST_PRICE = "supplier_order_cost_price";
    public static final String SUPPLIER_ORDER_COST_TAX = "supplier_order_cost_tax";

}
