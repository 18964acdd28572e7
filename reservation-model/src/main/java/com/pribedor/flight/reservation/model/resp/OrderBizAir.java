/*
 * Holds one air-ticket business order as a flat record. Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString, and the Swagger annotations describe each field for the
 * API docs. The two timestamp fields carry MyBatis-Plus fill markers, so a registered meta-object
 * handler can set them on insert and update. The static string constants give snake_case column
 * names for use in query wrappers in place of literal strings.
 */
package com.pribedor.flight.reservation.model.resp;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * <p>
 * 业务订单-机票
 * </p>
 *
 */
@Data
@ApiModel(value="OrderBizAir对象", description="业务订单-机票")
public class OrderBizAir implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable while the class stays compatible; changing
     * it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "主键")
    private Long id;

    @ApiModelProperty(value = "业务单编号")
    private String bizNo;

    @ApiModelProperty(value = "公司总订单号")
    private String orderNo;

    @ApiModelProperty(value = "brand")
    private String brand;

    @ApiModelProperty(value = "cid")
    private String cid;

    @ApiModelProperty(value = "meta")
    private String meta;

    @ApiModelProperty(value = "market")
    private String market;

    @ApiModelProperty(value = "订单状态")
    private Integer orderStatus;

    /**
     * Every amount is a BigDecimal with its currency kept in a separate string field, so a price
     * is only meaningful together with its partner, for example costPrice with costCurrency or
     * payPrice with payCurrency.
     */
    @ApiModelProperty(value = "成本价格")
    private BigDecimal costPrice;

    @ApiModelProperty(value = "成本价格币种")
    private String costCurrency;

    @ApiModelProperty(value = "生单价格")
    private BigDecimal orderPrice;

    @ApiModelProperty(value = "生单价格币种")
    private String orderCurrency;

    @ApiModelProperty(value = "支付价格")
    private BigDecimal payPrice;

    @ApiModelProperty(value = "支付币种")
    private String payCurrency;

    @ApiModelProperty(value = "搜索币种")
    private String searchCurrency;

    @ApiModelProperty(value = "验价币种")
    private String verifyCurrency;

    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderPrice;

    @ApiModelProperty(value = "供应商生单返回的币种")
    private String supplierOrderCurrency;

    @ApiModelProperty(value = "生单客户端信息（预留待确认）")
    private String orderClientInfo;

    @ApiModelProperty(value = "订单生成时间")
    private LocalDateTime orderTime;

    @ApiModelProperty(value = "订单支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty(value = "订单来源")
    private String orderSource;

    /**
     * Kept as an opaque string; nothing here parses it, so readers depend on whatever format the
     * writing code uses, as with orderDetailRate.
     */
    @ApiModelProperty(value = "用到的所有的汇率")
    private String orderExchangeRate;

    @ApiModelProperty(value = "所有供应商")
    private String supplier;

    @ApiModelProperty(value = "支付订单号")
    private String paymentNo;

    @ApiModelProperty(value = "改签订单的父biz_no")
    private String parentOrderNo;

    @ApiModelProperty(value = "报价的政策")
    private String priceSpecialRules;

    /**
     * Filled on insert only, while updateTime is filled on both insert and update; both fills
     * happen only when a MetaObjectHandler is registered, otherwise they keep whatever the caller
     * set.
     */
    @ApiModelProperty(value = "创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty(value = "修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    @ApiModelProperty(value = "创建人")
    private String createUserId;

    @ApiModelProperty(value = "修改人")
    private String updateUserId;

    @ApiModelProperty(value = "最晚出票时间")
    private LocalDateTime issueDeadline;

    /**
     * Stored as given; the class does not compute it from supplierOrderPrice or any other field.
     */
    @ApiModelProperty(value = "供应商-验价返回价格与供应商-生单返回价格的差额")
    private BigDecimal costSupplierDifferenceValue;

    @ApiModelProperty(value = "汇率(后续查询详情要用)")
    private String orderDetailRate;

    @ApiModelProperty(value = "verifyRefTraceId")
    private String verifyRefTraceId;

    @ApiModelProperty(value = "语言")
    private String language;

    @ApiModelProperty(value = "metaClickId")
    private String metaClickId;

    /**
     * A Boolean wrapper rather than a primitive, so null means not set and stays distinct from
     * false; unboxing a null value throws NullPointerException.
     */
    @ApiModelProperty(value = "是否拼接")
    private Boolean spliceType;

    @ApiModelProperty(value = "拼接点 - 机场码")
    private String spliceAirport;


    /**
     * Each constant is the snake_case form of its field name, for example
     * costSupplierDifferenceValue becomes cost_supplier_difference_value. The compiler does not
     * link a constant to its field, so renaming a field or column needs the matching constant
     * changed by hand.
     */
    public static final String ID = "id";

    public static final String BIZ_NO = "biz_no";

    public static final String ORDER_NO = "order_no";

    public static final String BRAND = "brand";

    public static final String CID = "cid";

    public static final String META = "meta";

    public static final String MARKET = "market";

    public static final String ORDER_STATUS = "order_status";

    public static final String COST_PRICE = "cost_price";

    public static final String COST_CURRENCY = "cost_currency";

    public static final String ORDER_PRICE = "order_price";

    public static final String ORDER_CURRENCY = "order_currency";

    public static final String PAY_PRICE = "pay_price";

    public static final String PAY_CURRENCY = "pay_currency";

    public static final String SEARCH_CURRENCY = "search_currency";

    public static final String VERIFY_CURRENCY = "verify_currency";

    public static final String ORDER_CLIENT_INFO = "order_client_info";

    public static final String ORDER_TIME = "order_time";

    public static final String PAY_TIME = "pay_time";

    public static final String ORDER_SOURCE = "order_source";

    public static final String ORDER_EXCHANGE_RATE = "order_exchange_rate";

    public static final String SUPPLIER = "supplier";

    public static final String PAYMENT_NO = "payment_no";

    public static final String PARENT_ORDER_NO = "parent_order_no";

    public static final String PRICE_SPECIAL_RULES = "price_special_rules";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";

    public static final String ISSUE_DEADLINE = "issue_deadline";

    public static final String SUPPLIER_ORDER_PRICE = "supplier_order_price";

    public static final String SUPPLIER_ORDER_CURRENCY = "supplier_order_currency";

    public static final String COST_SUPPLIER_DIFFERENCE_VALUE = "cost_supplier_difference_value";

    public static final String ORDER_DETAIL_RATE = "order_detail_rate";

}
