/*
 * Maps one row of the t_order_change table to a plain MyBatis-Plus entity, with each field bound
 * to its column by name and no logic of its own. Money amounts are BigDecimal, each paired with a
 * separate String currency column.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@TableName("t_order_change")
@Accessors(chain = true)
@ApiModel(value = "OrderChange对象", description = "(改期总表)")
public class OrderChange implements Serializable {

    /**
     * Fixed serialization version, so serialized instances stay readable while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With IdType.AUTO the database assigns the key on insert, so id is normally left null before
     * inserting.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField("change_order_no")
    private String changeOrderNo;

    @TableField("order_no")
    private String orderNo;

    @TableField("order_status")
    private Integer orderStatus;

    @TableField("meta")
    private String meta;

    @TableField("payment_order_no")
    private String paymentOrderNo;

    @TableField("change_type")
    private Integer changeType;

    @TableField("supplier_name")
    private String supplierName;

    /**
     * Amounts such as userTotal carry no currency; the matching userTotalCurrency column holds it,
     * so the two must be read and written together.
     */
    @TableField("user_total")
    private BigDecimal userTotal;

    @TableField("user_total_pay_price")
    private BigDecimal userTotalPayPrice;

    @TableField("flight_user_total")
    private BigDecimal flightUserTotal;

    @TableField("baggage_user_total")
    private BigDecimal baggageUserTotal;

    @TableField("checkin_user_total")
    private BigDecimal checkinUserTotal;

    @TableField("user_total_currency")
    private String userTotalCurrency;

    @TableField("user_total_pay_currency")
    private String userTotalPayCurrency;

    @TableField("supplier_total")
    private BigDecimal supplierTotal;

    @TableField("supplier_total_currency")
    private String supplierTotalCurrency;

    @TableField("payment_cost")
    private BigDecimal paymentCost;

    @TableField("payment_cost_currency")
    private String paymentCostCurrency;

    @TableField("expected_earning")
    private BigDecimal expectedEarning;

    @TableField("expected_earning_currency")
    private String expectedEarningCurrency;

    /**
     * The rate is held as text, not BigDecimal, so any arithmetic must parse it first.
     */
    @TableField("exchange_rate")
    private String exchangeRate;

    @TableField("journey")
    private String journey;

    @TableField("product_offer_type")
    private String productOfferType;

    @TableField("product")
    private String product;

    @TableField(value = "create_time")
    private LocalDateTime createTime;

    @TableField("update_time")
    private LocalDateTime updateTime;

    @TableField("status_update_time")
    private LocalDateTime statusUpdateTime;

    @TableField("create_user")
    private String createUser;

    @TableField("update_user")
    private String updateUser;

    @TableField("gate_way_type")
    private String gateWayType;

    @TableField("change_category")
    private Integer changeCategory;

    @TableField("payment_url")
    private String paymentUrl;

    @TableField("payable_to_risk_control")
    private BigDecimal payableToRiskControl;

    @TableField("payable_to_risk_control_currency")
    private String payableToRiskControlCurrency;

    @TableField("is_logic_delete")
    private Integer isLogicDelete;

}
