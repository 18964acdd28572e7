/*
 * Maps one flight-ticket business order to a row of table t_order_biz_air through MyBatis-Plus,
 * and Swagger documents its fields. Lombok generates getters, setters, equals and hashCode over
 * every instance field. Because @Accessors(chain = true) is set, each setter returns this, so one
 * entity can be filled with a chain of setters before insert or update. The static constants at
 * the end give snake_case column names for the camelCase fields, for use wherever a query needs a
 * literal column name.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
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
 * 业务订单-机票
 */
@EqualsAndHashCode
@Data
@Accessors(chain = true)
@TableName("t_order_biz_air")
@ApiModel(value = "OrderBizAir对象", description = "业务订单-机票")
public class OrderBizAir implements Serializable {

    /**
     * Kept fixed at 1 for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so id stays null until
     * MyBatis-Plus writes the generated key back after insert.
     */
    @ApiModelProperty(value = "主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 业务订单号
     */
    @ApiModelProperty(value = "业务单编号")
    private String bizNo;

    /**
     * Kept apart from bizNo; the annotation calls this the company-wide order number and bizNo the
     * business order number.
     */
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

    /**
     * Stored as a raw Integer code; null means not set.
     */
    @ApiModelProperty(value = "订单状态")
    private Integer orderStatus;

    /**
     * 成本价格
     */
    @ApiModelProperty(value = "成本价格")
    private BigDecimal costPrice;

    /**
     * cost钱的币种
     */
    @ApiModelProperty(value = "成本价格币种")
    private String costCurrency;

    /**
     * 生单价格
     */
    @ApiModelProperty(value = "生单价格")
    private BigDecimal orderPrice;

    /**
     * 生单币种
     */
    @ApiModelProperty(value = "生单价格币种")
    private String orderCurrency;

    /**
     * Every amount is a BigDecimal paired with a currency string, and no conversion happens here.
     * Generated equals uses BigDecimal.equals, which is scale-sensitive: two entities holding 10.0
     * and 10.00 compare unequal, so compare amounts with compareTo.
     */
    @ApiModelProperty(value = "支付价格")
    private BigDecimal payPrice;

    @ApiModelProperty(value = "支付币种")
    private String payCurrency;

    /**
     * Only currencies are kept for the search and verify stages; their amounts are not stored in
     * this entity.
     */
    @ApiModelProperty(value = "搜索币种")
    private String searchCurrency;

    @ApiModelProperty(value = "验价币种")
    private String verifyCurrency;

    /**
     * The price and currency the supplier returned at order creation, kept next to the locally
     * computed costPrice.
     */
    @ApiModelProperty(value = "供应商生单返回的成本价")
    private BigDecimal supplierOrderPrice;

    @ApiModelProperty(value = "供应商生单返回的币种")
    private String supplierOrderCurrency;

    /**
     * 生单客户端信息(预留待确认)
     */
    @ApiModelProperty(value = "生单客户端信息（预留待确认）")
    private String orderClientInfo;

    /**
     * 下单时间
     */
    @ApiModelProperty(value = "订单生成时间")
    private LocalDateTime orderTime;

    /**
     * 支付时间
     */
    @ApiModelProperty(value = "订单支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty(value = "订单来源")
    private String orderSource;

    /**
     * All exchange rates used for the order, packed into one string whose format is set by the
     * code that writes it.
     */
    @ApiModelProperty(value = "用到的所有的汇率")
    private String orderExchangeRate;

    /**
     * 涉及到的所有的供应商，
     */
    @ApiModelProperty(value = "所有供应商")
    private String supplier;

    @ApiModelProperty(value = "支付订单号")
    private String paymentNo;

    /**
     * The annotation describes this as the parent biz_no of a changed (rebooked) order, even
     * though the field name says orderNo.
     */
    @ApiModelProperty(value = "改签订单的父biz_no")
    private String parentOrderNo;

    @ApiModelProperty(value = "报价的政策")
    private String priceSpecialRules;

    /**
     * 创建时间
     */
    @ApiModelProperty(value = "创建时间")
    private LocalDateTime createTime;

    /**
     * 修改时间
     */
    @ApiModelProperty(value = "修改时间")
    private LocalDateTime updateTime;

    /**
     * 创建人ID
     */
    @ApiModelProperty(value = "创建人")
    private String createUserId;

    /**
     * 修改人ID
     */
    @ApiModelProperty(value = "修改人")
    private String updateUserId;

    @ApiModelProperty(value = "最晚出票时间")
    private LocalDateTime issueDeadline;

    /**
     * Per its annotation, the gap between the supplier's verify price and its order-creation
     * price; the sign convention is not fixed here.
     */
    @ApiModelProperty(value = "供应商-验价返回价格与供应商-生单返回价格的差额")
    private BigDecimal costSupplierDifferenceValue;

    /**
     * A separate rate string kept for later order-detail lookups, next to orderExchangeRate.
     */
    @ApiModelProperty(value = "汇率(后续查询详情要用)")
    private String orderDetailRate;

    @ApiModelProperty(value = "设备类型")
    private String deviceType;

    @ApiModelProperty(value = "语言")
    private String language;

    @ApiModelProperty(value = "OfferType")
    private String offerType;

    @ApiModelProperty(value = "GroupCode")
    private String groupCode;

    /**
     * No Swagger annotation, but it is still persisted; its constant maps it to meta_click_id.
     */
    private String metaClickId;

    @ApiModelProperty(value = "SegmentCount")
    private Integer segmentCount;

    @ApiModelProperty(value = "odHash")
    private String odHash;

    /**
     * beOdHash is annotated as the order hash, distinct from odHash.
     */
    @ApiModelProperty(value = "订单hash")
    private String beOdHash;

    @ApiModelProperty(value = "verifyRefTraceId")
    private String verifyRefTraceId;

    @ApiModelProperty(value = "验价价格变化金额")
    private BigDecimal verifyPriceChangeAmount;

    /**
     * autoPriceFee is paired with autoPriceCurrency below.
     */
    @ApiModelProperty(value = "自动调价Fee")
    private BigDecimal autoPriceFee;

    private String autoPriceCurrency;

    private String costPriceInfo;

    /**
     * A Boolean wrapper, so null (unset) is distinct from false. It is separate from splicingTag,
     * which stores 0/1 as an Integer.
     */
    private Boolean spliceType;

    private String spliceAirport;

    /**
     * These change-price fields are stored as plain Integer flags and amounts; their code values
     * are not defined in this class.
     */
    private Integer changePriceFlag;

    private Integer changePriceAutoMarkup;

    private BigDecimal changePriceTotal;

    private Integer acceptChangeFlag;

    /**
     * Each profit-related amount is paired with its own currency field that follows it.
     */
    @ApiModelProperty(value = "利润计算调价")
    private BigDecimal markupPriceChange;

    private String markupPriceChangeCurrency;

    private BigDecimal expectProfit;

    private String expectProfitCurrency;

    @ApiModelProperty(value = "是否拼接标签 0-否 1-是")
    private Integer splicingTag;

    /**
     * 1 marks an order-creation request made by verification and 0 a regular one, per the
     * annotation.
     */
    @ApiModelProperty(value = "是否是验价的生单请求 0否 1是")
    private Integer isVerify;

    /**
     * Lombok generates getCSplitType and setCSplitType for this field, and its column is
     * c_split_type per the constant below.
     */
    private String cSplitType;

    private String bSplitType;

    /**
     * Static, so these constants are excluded from the generated equals/hashCode and from
     * serialization. Each holds the snake_case column of the matching field, for example BIZ_NO is
     * "biz_no" for bizNo.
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

    public static final String DEVICE_TYPE = "device_type";

    public static final String LANGUAGE = "language";

    public static final String OFFER_TYPE = "offer_type";

    public static final String GROUP_CODE = "group_code";

    public static final String META_CLICK_ID = "meta_click_id";

    public static final String SEGMENT_COUNT = "segment_count";

    public static final String OD_HASH = "od_hash";

    public static final String VERIFY_REF_TRACE_ID = "verify_ref_trace_id";

    public static final String VERIFY_PRICE_CHANGE_AMOUNT = "verify_price_change_amount";

    public static final String SPLICING_TAG = "splicing_tag";

    public static final String IS_VERIFY = "is_verify";

    /**
     * Both split-type columns are listed here, matching the two split-type fields above.
     */
    public static final String C_SPLIT_TYPE = "c_split_type";

    public static final String B_SPLIT_TYPE = "b_split_type";
}
