/*
 * Holds one ticket price row tied to an order, business order and passenger, carrying three price
 * sets (cost, sale after policy and supplier order), each paired with its own currency field.
 * Lombok's @Data generates getters, setters and field-wise equals/hashCode, and @Accessors(chain =
 * true) makes each setter return this so setters can be chained. The string constants give the
 * snake_case column names for building MyBatis-Plus queries by column.
 */
package com.pribedor.flight.reservation.model.resp;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * <p>
 * 票价表
 * </p>
 *
 */
@EqualsAndHashCode
@Data
@Accessors(chain = true)
@ApiModel(value = "OrderTicketPrice对象", description = "票价表")
public class OrderTicketPrice implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty("关联id")
    private String ticketPriceId;

    @ApiModelProperty("总订单号")
    private String orderNo;

    @ApiModelProperty("业务订单编号")
    private String bizNo;

    @ApiModelProperty("order_passenger_id")
    private String passengerId;

    /**
     * Cost, order and supplier amounts each carry a separate currency, so two amounts can only be
     * compared directly when their currency fields match.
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

    @ApiModelProperty("报价的政策（暂留）")
    private String priceSpecialRules;

    @ApiModelProperty("供应商生单返回的成本价")
    private BigDecimal supplierOrderPrice;

    @ApiModelProperty("供应商生单返回的币种")
    private String supplierOrderCurrency;

    /**
     * FieldFill.INSERT marks this for MyBatis-Plus auto-fill on insert only; updateTime below is
     * marked for fill on both insert and update.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    private String createUserId;

    private String updateUserId;

    /**
     * Each constant is the snake_case form of the matching camelCase field, so a new column needs
     * its own constant to be referenced by name in query wrappers.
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

}
