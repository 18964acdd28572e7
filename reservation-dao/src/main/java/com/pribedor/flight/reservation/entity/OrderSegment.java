/*
 * Maps one flight segment of a ticket order to a row of the t_order_segment table through
 * MyBatis-Plus. Lombok generates the accessors, and the setters return the object so calls can be
 * chained. Each segment carries the order number plus business and supplier order numbers, so
 * several rows can belong to one order. The string constants at the end give the snake_case column
 * names for building query conditions without repeating literals.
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
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * <p>
 * (机票的航段表)
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@TableName("t_order_segment")
@ApiModel(value = "OrderSegment对象", description = "(机票的航段表)")
@EqualsAndHashCode(callSuper = false)
public class OrderSegment implements Serializable {

    /**
     * The fixed version id keeps serialized instances readable for as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID=1L;

    /**
     * The database assigns this key on insert (IdType.AUTO), so it stays null on a new object
     * until the row has been saved.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * segmentId is a string identifier kept apart from the numeric key; lookups by one do not
     * match values of the other.
     */
    @ApiModelProperty(value = "segmentId")
    private String segmentId;
    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    @ApiModelProperty(value = "业务订单编号")
    private String bizNo;
    @ApiModelProperty(value = "供应订单编号(平台)")
    private String bizSupplierNo;
    @ApiModelProperty(value = "flightId")
    private String flightId;

    @ApiModelProperty(value = "航司")
    private String carrier;

    @ApiModelProperty(value = "航班号")
    private String flightNo;



    /**
     * For a codeshare segment, flagged by codeShare, these fields hold the airline and flight
     * number actually operating it, while carrier and flightNo hold the ones the ticket was sold
     * under.
     */
    @ApiModelProperty(value = "承运航司")
    private String operatingCarrier;

    @ApiModelProperty(value = "承运航司航班号")
    private String operatingFlightNo;

    @ApiModelProperty(value = "舱位")
    private String cabin;

    @ApiModelProperty(value = "舱等")
    private String cabinClass;

    @ApiModelProperty(value = "航段的票价基础代码")
    private String fareBasis;

    @ApiModelProperty(value = "代码共享标识")
    private String codeShare;

    @ApiModelProperty(value = "出发城市code")
    private String depCityCode;

    @ApiModelProperty(value = "出发机场code")
    private String depAirportCode;


    @ApiModelProperty(value = "出发国家code")
    private String depCountryCode;

    @ApiModelProperty(value = "出发航站楼")
    private String depTerminal;


    /**
     * Departure and arrival times are LocalDateTime values with no zone attached, so comparing
     * them across segments can mislead; depTimeDb and arrTimeDb below keep Beijing-time copies as
     * a common reference.
     */
    @ApiModelProperty(value = "出发时间")
    private LocalDateTime depDateTime;

    @ApiModelProperty(value = "到达时间")
    private LocalDateTime arrDateTime;

    @ApiModelProperty(value = "到达国家code")
    private String arrCountryCode;

    @ApiModelProperty(value = "到达城市code")
    private String arrCityCode;

    @ApiModelProperty(value = "到达机场code")
    private String arrAirportCode;

    @ApiModelProperty(value = "到达航站楼")
    private String arrTerminal;

    /**
     * The flight duration is stored as text, so any arithmetic on it needs parsing first.
     */
    @ApiModelProperty(value = "飞行时长")
    private String duration;

    @ApiModelProperty(value = "机型")
    private String aircraftCode;

    @ApiModelProperty(value = "经停机场")
    private String stopAirport;

    @ApiModelProperty(value = "经停城市")
    private String stopCity;

    /**
     * penaltyInfo holds the change and refund rules after policy has been applied, while
     * supplierPenaltyInfo keeps the supplier's own version; each has a matching key field further
     * down.
     */
    @ApiModelProperty(value = "客规的唯一标识")
    private String penaltyId;

    @ApiModelProperty(value = "客规")
    private String penaltyInfo;

    @ApiModelProperty(value = "供应商客规")
    private String supplierPenaltyInfo;

    @ApiModelProperty(value = "供应商行李")
    private String supplierBaggageInfo;

    @ApiModelProperty(value = "航司大编")
    private String airlineCode;

    @ApiModelProperty(value = "航司名称")
    private String carrierName;

    @ApiModelProperty(value = "承运航司名称")
    private String operatingCarrierName;

    @ApiModelProperty(value = "供应商客规key")
    private String supplierPenaltyInfoKey;

    @ApiModelProperty(value = "走过政策的客规key")
    private String penaltyInfoKey;


    /**
     * The baggage allowance after policy, which may include bundled items, is kept apart from the
     * supplier's raw supplierBaggageInfo.
     */
    @ApiModelProperty(value = "走过政策的供应商行李(有打包的)")
    private String baggageInfo;

    @ApiModelProperty(value = "24H无忧退")
    private String penaltyInfoTwentyFourFree;

    /**
     * createTime is filled on insert and updateTime on both insert and update through MyBatis-Plus
     * field fill, which takes effect only when a fill handler is registered.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * The user id columns have no fill annotation, so they stay null unless the caller sets them
     * before saving.
     */
    private String createUserId;

    private String updateUserId;


    /**
     * These hold the departure and arrival times converted to Beijing time, which gives segments
     * in different time zones a shared clock for sorting and for checking connections.
     */
    @ApiModelProperty(value = "出发时间-北京")
    private LocalDateTime depTimeDb;

    @ApiModelProperty(value = "到达时间-北京")
    private LocalDateTime arrTimeDb;

    /**
     * Column name constants for MyBatis-Plus query wrappers; each one follows the snake_case form
     * of its field name.
     */
    public static final String ID = "id";

    public static final String SEGMENT_ID = "segment_id";

    public static final String ORDER_NO = "order_no";

    public static final String BIZ_NO = "biz_no";

    public static final String BIZ_SUPPLIER_NO = "biz_supplier_no";

    public static final String FLIGHT_ID = "flight_id";


    public static final String CARRIER = "carrier";

    public static final String FLIGHT_NO = "flight_no";

    public static final String OPERATING_CARRIER = "operating_carrier";

    public static final String OPERATING_FLIGHT_NO = "operating_flight_no";

    public static final String CABIN = "cabin";

    public static final String CODE_SHARE = "code_share";

    public static final String DEP_CITY_CODE = "dep_city_code";

    public static final String DEP_AIRPORT_CODE = "dep_airport_code";

    public static final String DEP_COUNTRY_CODE = "dep_country_code";

    public static final String DEP_TERMINAL = "dep_terminal";

    public static final String DEP_DATE_TIME = "dep_date_time";

    public static final String ARR_DATE_TIME = "arr_date_time";

    public static final String ARR_COUNTRY_CODE = "arr_country_code";

    public static final String ARR_CITY_CODE = "arr_city_code";

    public static final String ARR_AIRPORT_CODE = "arr_airport_code";

    public static final String ARR_TERMINAL = "arr_terminal";

    public static final String DURATION = "duration";

    public static final String AIRCRAFT_CODE = "aircraft_code";

    public static final String STOP_AIRPORT = "stop_airport";

    public static final String STOP_CITY = "stop_city";

    public static final String PENALTY_ID = "penalty_id";

    public static final String PENALTY_INFO = "penalty_info";

    public static final String SUPPLIER_PENALTY_INFO = "supplier_penalty_info";

    public static final String SUPPLIER_BAGGAGE_INFO = "supplier_baggage_info";

    public static final String BAGGAGE_INFO = "baggage_info";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";

    public static final String AIRLINE_CODE = "airline_code";

    public static final String CARRIER_NAME = "carrier_name";

    public static final String OPERATING_CARRIER_NAME = "operating_carrier_name";

    public static final String PENALTY_INFO_KEY = "penalty_info_key";

    public static final String SUPPLIER_PENALTY_INFO_KEY = "supplier_penalty_info_key";

    public static final String PENALTY_INFO_TWENTY_FOUR_FREE = "penalty_info_twenty_four_free";
}
