/*
 * Maps one row of the MyBatis-Plus table offer_information_buried_point, recording one flight
 * search offer snapshot: the search criteria, the flight, up to four price groups, and client and
 * trace details. Lombok's @Data generates the accessors, and @Accessors(chain = true) makes each
 * setter return this, so a row can be filled in one chained expression before it is inserted.
 * Every price, tax, baggage and penalty value is held as a String, so the database stores whatever
 * text the caller supplies and no amount is checked or computed here. The string constants at the
 * end hold the snake_case column names, so code can refer to columns without spelling them out.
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
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Offer信息追踪埋点
 */
@TableName("offer_information_buried_point")
@Data
@Accessors(chain = true)
@ApiModel(value = "offer_information_buried_point", description = "offer_information_buried_point")
public class OfferInformationBuriedPoint implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after compatible field changes; changing it
     * makes previously serialized data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With IdType.AUTO the database's auto-increment generates the key, so leave this null when
     * inserting; MyBatis-Plus writes the generated value back into the field after the insert.
     */
    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * Uncommented fields such as this one are plain strings whose columns follow the constants
     * below, e.g. accessType is stored in access_type.
     */
    private String brand;

    private String meta;

    private String market;

    /**
     * Free text set by the caller; nothing here restricts it to a fixed set of values.
     */
    private String accessType;

    /**
     * 成人数
     */
    private Integer adtPassengerCount;

    /**
     * 儿童数
     */
    private Integer chdPassengerCount;

    /**
     * 婴儿数
     */
    private Integer infPassengerCount;

    /**
     * 搜索id
     */
    private String cid;

    /**
     * 搜索出发机场
     */
    @TableField("`from`")
    private String from;

    /**
     * 搜索到达机场
     */
    @TableField("`to`")
    private String to;

    /**
     * 行程类型
     */
    private String tripType;

    /**
     * 出发时间
     */
    private String depTime;

    /**
     * 到达时间
     */
    private String arrTime;

    /**
     * Stored as given, with no format enforced, like flightNumber and the carrier fields that
     * follow.
     */
    private String route;

    /**
     * 所有航段航班号航空司
     */
    private String flightNumber;

    /**
     * 运营航空司
     */
    private String operatingCarrier;

    /**
     * 营销航空司
     */
    private String marketingCarrier;

    /**
     * 当前搜索结果offer总数
     */
    private Integer offerTotalCount;

    /**
     * 币种
     */
    private String currency;

    /**
     * Heads the first price group, which the field comments call group 1; the next 15 fields share
     * the basic prefix and repeat one layout: baggage flag and description, change-penalty flag,
     * info and info type, cancellation-penalty flag, info and info type, then adult and child
     * price, tax and total price. The totals are stored separately and are not derived from price
     * plus tax, so a caller that sets one must keep the others consistent itself.
     */
    private String basic;

    /**
     * basic_is_have_baggage
     */
    private String basicIsHaveBaggage;

    /**
     * 第一组价格行李描述
     */
    private String basicBaggageSpecification;

    /**
     * 第一组价格是否有退改规则
     */
    private String basicIsHaveChangePenlity;

    /**
     * basic_change_penlity_info
     */
    private String basicChangePenlityInfo;

    /**
     * basic_change_penlity_info_type
     */
    private String basicChangePenlityInfoType;

    /**
     * basic_is_have_cancellation_penlity
     */
    private String basicIsHaveCancellationPenlity;

    /**
     * basic_cancellation_penlity_info
     */
    private String basicCancellationPenlityInfo;

    /**
     * basic_cancellation_penlity_info_type
     */
    private String basicCancellationPenlityInfoType;

    /**
     * basic_adt_price
     */
    private String basicAdtPrice;

    /**
     * basic_adt_tax
     */
    private String basicAdtTax;

    /**
     * basic_adt_total_price
     */
    private String basicAdtTotalPrice;

    /**
     * basic_chd_price
     */
    private String basicChdPrice;

    /**
     * basic_chd_tax
     */
    private String basicChdTax;

    /**
     * basic_chd_total_price
     */
    private String basicChdTotalPrice;

    /**
     * Heads price group 2, with the same 15-field layout as the basic group under the flexible
     * prefix.
     */
    private String flexible;

    /**
     * flexible_is_have_baggage
     */
    private String flexibleIsHaveBaggage;

    /**
     * 第2组价格行李描述
     */
    private String flexibleBaggageSpecification;

    /**
     * 第2组价格是否有退改规则
     */
    private String flexibleIsHaveChangePenlity;

    /**
     * flexible_change_penlity_info
     */
    private String flexibleChangePenlityInfo;

    /**
     * flexible_change_penlity_info_type
     */
    private String flexibleChangePenlityInfoType;

    /**
     * flexible_is_have_cancellation_penlity
     */
    private String flexibleIsHaveCancellationPenlity;

    /**
     * flexible_cancellation_penlity_info
     */
    private String flexibleCancellationPenlityInfo;

    /**
     * flexible_cancellation_penlity_info_type
     */
    private String flexibleCancellationPenlityInfoType;

    /**
     * flexible_adt_price
     */
    private String flexibleAdtPrice;

    /**
     * flexible_adt_tax
     */
    private String flexibleAdtTax;

    /**
     * flexible_adt_total_price
     */
    private String flexibleAdtTotalPrice;

    /**
     * flexible_chd_price
     */
    private String flexibleChdPrice;

    /**
     * flexible_chd_tax
     */
    private String flexibleChdTax;

    /**
     * flexible_chd_total_price
     */
    private String flexibleChdTotalPrice;

    /**
     * Heads price group 3, with the same 15-field layout as the basic group under the premium
     * prefix.
     */
    private String premium;

    /**
     * premium_is_have_baggage
     */
    private String premiumIsHaveBaggage;

    /**
     * 第3组价格行李描述
     */
    private String premiumBaggageSpecification;

    /**
     * 第3组价格是否有退改规则
     */
    private String premiumIsHaveChangePenlity;

    /**
     * premium_change_penlity_info
     */
    private String premiumChangePenlityInfo;

    /**
     * premium_change_penlity_info_type
     */
    private String premiumChangePenlityInfoType;

    /**
     * premium_is_have_cancellation_penlity
     */
    private String premiumIsHaveCancellationPenlity;

    /**
     * premium_cancellation_penlity_info
     */
    private String premiumCancellationPenlityInfo;

    /**
     * premium_cancellation_penlity_info_type
     */
    private String premiumCancellationPenlityInfoType;

    /**
     * premium_adt_price
     */
    private String premiumAdtPrice;

    /**
     * premium_adt_tax
     */
    private String premiumAdtTax;

    /**
     * premium_adt_total_price
     */
    private String premiumAdtTotalPrice;

    /**
     * premium_chd_price
     */
    private String premiumChdPrice;

    /**
     * premium_chd_tax
     */
    private String premiumChdTax;

    /**
     * premium_chd_total_price
     */
    private String premiumChdTotalPrice;

    /**
     * Heads price group 4 under the freeChange prefix; per the field comments its columns use the
     * free_change_ prefix, e.g. freeChangeAdtPrice maps to free_change_adt_price.
     */
    private String freeChange;

    /**
     * free_change_is_have_baggage
     */
    private String freeChangeIsHaveBaggage;

    /**
     * 第4组价格行李描述
     */
    private String freeChangeBaggageSpecification;

    /**
     * 第4组价格是否有退改规则
     */
    private String freeChangeIsHaveChangePenlity;

    /**
     * free_change_change_penlity_info
     */
    private String freeChangeChangePenlityInfo;

    /**
     * free_change_change_penlity_info_type
     */
    private String freeChangeChangePenlityInfoType;

    /**
     * free_change_is_have_cancellation_penlity
     */
    private String freeChangeIsHaveCancellationPenlity;

    /**
     * free_change_cancellation_penlity_info
     */
    private String freeChangeCancellationPenlityInfo;

    /**
     * free_change_cancellation_penlity_info_type
     */
    private String freeChangeCancellationPenlityInfoType;

    /**
     * free_change_adt_price
     */
    private String freeChangeAdtPrice;

    /**
     * free_change_adt_tax
     */
    private String freeChangeAdtTax;

    /**
     * free_change_adt_total_price
     */
    private String freeChangeAdtTotalPrice;

    /**
     * free_change_chd_price
     */
    private String freeChangeChdPrice;

    /**
     * free_change_chd_tax
     */
    private String freeChangeChdTax;

    /**
     * free_change_chd_total_price
     */
    private String freeChangeChdTotalPrice;

    /**
     * 设备类型
     */
    private String deviceType;

    /**
     * 语言
     */
    private String lang;

    /**
     * 客户端信息
     */
    private String clientInfo;

    /**
     * 日期
     */
    private LocalDate dateValue;

    /**
     * 创建时间
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * traceId
     */
    private String traceId;

    /**
     * 用户id
     */
    private String userId;

    /**
     * 响应json
     */
    private String responseJson;

    /**
     * verify 引用的 搜索traceId
     */
    private String verifyRefTraceId;

    /**
     * The constants from here on are column names, not Java field names, so they fit APIs that
     * take a raw column string, such as a query wrapper's eq("access_type", ...) style conditions.
     */
    public static final String ID = "id";

    public static final String BRAND = "brand";

    public static final String META = "meta";

    public static final String MARKET = "market";

    public static final String ACCESS_TYPE = "access_type";

    public static final String ADT_PASSENGER_COUNT = "adt_passenger_count";

    public static final String CHD_PASSENGER_COUNT = "chd_passenger_count";

    public static final String INF_PASSENGER_COUNT = "inf_passenger_count";

    public static final String CID = "cid";

    public static final String FROM = "from";

    /**
     * Holds the bare name to; as with FROM, the backtick quoting appears only in the field
     * mapping.
     */
    public static final String TO = "to";


    public static final String DEP_TIME = "dep_time";

    public static final String ARR_TIME = "arr_time";

    public static final String ROUTE = "route";

    public static final String FLIGHT_NUMBER = "flight_number";

    public static final String OPERATING_CARRIER = "operating_carrier";

    public static final String MARKETING_CARRIER = "marketing_carrier";

    public static final String OFFER_TOTAL_COUNT = "offer_total_count";


    /**
     * The four group heads and their prefixed columns follow in order: basic, flexible and
     * premium, each with its own block of constants.
     */
    public static final String BASIC = "basic";

    public static final String BASIC_IS_HAVE_BAGGAGE = "basic_is_have_baggage";

    public static final String BASIC_BAGGAGE_SPECIFICATION = "basic_baggage_specification";

    public static final String BASIC_IS_HAVE_CHANGE_PENLITY = "basic_is_have_change_penlity";

    public static final String BASIC_CHANGE_PENLITY_INFO = "basic_change_penlity_info";

    public static final String BASIC_CHANGE_PENLITY_INFO_TYPE = "basic_change_penlity_info_type";

    public static final String BASIC_IS_HAVE_CANCELLATION_PENLITY = "basic_is_have_cancellation_penlity";

    public static final String BASIC_CANCELLATION_PENLITY_INFO = "basic_cancellation_penlity_info";

    public static final String BASIC_CANCELLATION_PENLITY_INFO_TYPE = "basic_cancellation_penlity_info_type";

    public static final String BASIC_ADT_PRICE = "basic_adt_price";

    public static final String BASIC_ADT_TAX = "basic_adt_tax";

    public static final String BASIC_ADT_TOTAL_PRICE = "basic_adt_total_price";

    public static final String BASIC_CHD_PRICE = "basic_chd_price";

    public static final String BASIC_CHD_TAX = "basic_chd_tax";

    public static final String BASIC_CHD_TOTAL_PRICE = "basic_chd_total_price";

    /**
     * Start of the flexible-group columns, mirroring the basic block name for name.
     */
    public static final String FLEXIBLE = "flexible";

    public static final String FLEXIBLE_IS_HAVE_BAGGAGE = "flexible_is_have_baggage";

    public static final String FLEXIBLE_BAGGAGE_SPECIFICATION = "flexible_baggage_specification";

    public static final String FLEXIBLE_IS_HAVE_CHANGE_PENLITY = "flexible_is_have_change_penlity";

    public static final String FLEXIBLE_CHANGE_PENLITY_INFO = "flexible_change_penlity_info";

    public static final String FLEXIBLE_CHANGE_PENLITY_INFO_TYPE = "flexible_change_penlity_info_type";

    public static final String FLEXIBLE_IS_HAVE_CANCELLATION_PENLITY = "flexible_is_have_cancellation_penlity";

    public static final String FLEXIBLE_CANCELLATION_PENLITY_INFO = "flexible_cancellation_penlity_info";

    public static final String FLEXIBLE_CANCELLATION_PENLITY_INFO_TYPE = "flexible_cancellation_penlity_info_type";

    public static final String FLEXIBLE_ADT_PRICE = "flexible_adt_price";

    public static final String FLEXIBLE_ADT_TAX = "flexible_adt_tax";

    public static final String FLEXIBLE_ADT_TOTAL_PRICE = "flexible_adt_total_price";

    public static final String FLEXIBLE_CHD_PRICE = "flexible_chd_price";

    public static final String FLEXIBLE_CHD_TAX = "flexible_chd_tax";

    public static final String FLEXIBLE_CHD_TOTAL_PRICE = "flexible_chd_total_price";

    /**
     * Start of the premium-group columns.
     */
    public static final String PREMIUM = "premium";

    public static final String PREMIUM_IS_HAVE_BAGGAGE = "premium_is_have_baggage";

    public static final String PREMIUM_BAGGAGE_SPECIFICATION = "premium_baggage_specification";

    /**
     * The constant name has a double underscore after PREMIUM, but the value is the
     * single-underscore column premium_is_have_change_penlity; search by value when tracing
     * usages.
     */
    public static final String PREMIUM__IS_HAVE_CHANGE_PENLITY = "premium_is_have_change_penlity";

    public static final String PREMIUM__CHANGE_PENLITY_INFO = "premium_change_penlity_info";

    public static final String PREMIUM__IS_HAVE_CANCELLATION_PENLITY = "premium_is_have_cancellation_penlity";

    public static final String PREMIUM__CANCELLATION_PENLITY_INFO = "premium_cancellation_penlity_info";

    public static final String PREMIUM_ADT_PRICE = "premium_adt_price";

    public static final String PREMIUM_ADT_TAX = "premium_adt_tax";

    public static final String PREMIUM_ADT_TOTAL_PRICE = "premium_adt_total_price";

    public static final String PREMIUM_CHD_PRICE = "premium_chd_price";

    public static final String PREMIUM_CHD_TAX = "premium_chd_tax";

    public static final String PREMIUM_CHD_TOTAL_PRICE = "premium_chd_total_price";

    /**
     * Constants for the client and bookkeeping columns follow, and CURRENCY comes after them
     * rather than beside the offer fields.
     */
    public static final String DEVICE_TYPE = "device_type";

    public static final String LANG = "lang";

    public static final String CLIENT_INFO = "client_info";

    /**
     * The dateValue field is a LocalDate, so this column carries only a calendar day, unlike the
     * create and update timestamps.
     */
    public static final String DATE_VALUE = "date_value";

    /**
     * The createTime field uses FieldFill.INSERT, so MyBatis-Plus asks its meta-object handler to
     * fill it during insert; a value set by the caller may be replaced, depending on that handler.
     */
    public static final String CREATE_TIME = "create_time";

    /**
     * The updateTime field uses FieldFill.INSERT_UPDATE, so the fill handler is consulted on both
     * insert and update, letting the column track the latest write.
     */
    public static final String UPDATE_TIME = "update_time";

    /**
     * Plain string key; rows sharing a trace_id come from the same traced request.
     */
    public static final String TRACE_ID = "trace_id";

    public static final String USER_ID = "user_id";

    /**
     * The responseJson field stores the JSON as a String, so no structure is checked before it is
     * written.
     */
    public static final String RESPONSE_JSON = "response_json";

    public static final String CURRENCY = "currency";

    /**
     * Its value is meant to match the trace_id of an earlier search row, which lets a verify
     * record be joined back to the search it came from.
     */
    public static final String VERIFY_REF_TRACE_ID = "verify_ref_trace_id";
}
