/*
 * Entity for one row of the t_order_ticket_price table, holding per-passenger prices for an order:
 * supplier cost, sale price after policy, supplier order amounts, and markup. Lombok generates
 * getters, setters returning this for chaining, and equals/hashCode from this class's fields only.
 * The string constants give column names for MyBatis-Plus queries that take names as strings.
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
import lombok.experimental.Accessors;

/**
 * <p>
 * 票价表
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@TableName("t_order_ticket_price")
@ApiModel(value="OrderTicketPrice对象", description="票价表")
public class OrderTicketPrice implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID=1L;

    /**
     * The database assigns the auto-increment key: it stays null until insert, and MyBatis-Plus
     * then writes the generated value back here.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty(value = "关联id")
    private String ticketPriceId;

    @ApiModelProperty(value = "总订单号")
    private String orderNo;

    @ApiModelProperty(value = "业务订单编号")
    private String bizNo;

    /**
     * Mapped to column passenger_id by camel-case to snake_case naming, as the PASSENGER_ID
     * constant shows.
     */
    @ApiModelProperty(value = "order_passenger_id")
    private String passengerId;

    /**
     * Amounts use BigDecimal so prices and taxes add up without floating-point rounding.
     */
    @ApiModelProperty(value = "成本价")
    private BigDecimal costPrice;

    @ApiModelProperty(value = "供应的币种")
    private String costCurrency;

    @ApiModelProperty(value = "成本的税费 币种同cost")
    private BigDecimal costTax;

    @ApiModelProperty(value = "销售价")
    private BigDecimal orderPrice;

    @ApiModelProperty(value = "过了政策之后的币种")
    private String orderCurrency;

    @ApiModelProperty(value = "过了政策 调价之后的税费")
    private BigDecimal orderTax;

    @ApiModelProperty(value = "报价的政策（暂留）")
    private String priceSpecialRules;

    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderPrice;

    @ApiModelProperty(value = "供应商生单返回的币种")
    private String supplierOrderCurrency;

    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderCostPrice;

    @ApiModelProperty(value = "成本的税费 币种同cost")
    private BigDecimal supplierOrderCostTax;

    /**
     * Unlike the other amounts this is a Double, so it carries binary floating-point rounding.
     */
    @ApiModelProperty(value = "供应商的加价，暂定为差价的百分之八十")
    private Double autoPriceChasing;

    @ApiModelProperty(value = "利润计算调价")
    private BigDecimal markupPriceChange;

    /**
     * Has no Swagger description; its column name follows the default naming,
     * markup_price_change_currency.
     */
    private String markupPriceChangeCurrency;

    /**
     * Filled by MyBatis-Plus automatic field fill on insert only, so callers need not set it.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Filled on both insert and update, so it tracks the last write.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * Unlike the timestamps, the user ids have no fill annotation and must be set by the caller.
     */
    private String createUserId;

    private String updateUserId;

       /**
        * Each constant is the snake_case column of the matching field.
        */
       public static final String ID = "id";

public static final String TICKET_PRICE_ID = "ticket_price_id";

public static final String ORDER_NO = "order_no";

public static final String BIZ_NO = "biz_no";

public static final String PASSENGER_ID = "passenger_id";

public static final String COST_PRICE = "cost_price";

public static final String COST_CURRENCY = "cost_currency";

public static final String COST_TAX = "cost_tax";

public static final String ORDER_PRICE = "order_price";

public static final String ORDER_CURRENCY = "order_currency";

public static final String ORDER_TAX = "order_tax";

public static final String PRICE_SPECIAL_RULES = "price_special_rules";

public static final String CREATE_TIME = "create_time";

public static final String UPDATE_TIME = "update_time";

public static final String CREATE_USER_ID = "create_user_id";

public static final String UPDATE_USER_ID = "update_user_id";

public static final String SUPPLIER_ORDER_PRICE = "supplier_order_price";

public static final String SUPPLIER_ORDER_CURRENCY = "supplier_order_currency";

public static final String AUTO_PRICE_CHASING = "auto_price_chasing";

public static final String SUPPLIER_ORDER_COST_PRICE = "supplier_order_cost_price";

public static final String SUPPLIER_ORDER_COST_TAX = "supplier_order_cost_tax";

}
