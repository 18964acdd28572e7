/*
 * Holds one flight segment of a ticket order as a plain data record. Lombok @Data generates its
 * getters, setters, equals, hashCode and toString. The MyBatis-Plus fill annotations let a
 * registered fill handler stamp the timestamps on insert and update. The string constants at the
 * end give snake_case column names that match the camelCase fields (orderNo to "order_no"), so
 * query conditions can name a column without a literal string.
 */
package com.pribedor.flight.reservation.model.resp;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ApiModel(value = "OrderSegment对象", description = "(机票的航段表)")
public class OrderSegment implements Serializable {
    /**
     * A fixed version means Java serialization does not compute one from the class shape, so
     * adding or removing fields does not by itself make older streams unreadable.
     */
    private static final long serialVersionUID=1L;

    /**
     * 主键
     */
    private Long id;

    /**
     * Kept apart from the Long primary key id; this is a separate string identifier for the
     * segment.
     */
    @ApiModelProperty("segmentId")
    private String segmentId;

    /**
     * The order number, business order number and supplier order number below are three separate
     * keys that tie this segment to its orders.
     */
    @ApiModelProperty("订单编号")
    private String orderNo;


    @ApiModelProperty("业务订单编号")
    private String bizNo;

    @ApiModelProperty("供应订单编号(平台)")
    private String bizSupplierNo;

    @ApiModelProperty("flightId")
    private String flightId;

    @ApiModelProperty("航司")
    private String carrier;

    @ApiModelProperty("航班号")
    private String flightNo;

    /**
     * The operating carrier and flight number may differ from carrier and flightNo, which
     * codeShare flags.
     */
    @ApiModelProperty("承运航司")
    private String operatingCarrier;

    @ApiModelProperty("承运航司航班号")
    private String operatingFlightNo;


    /**
     * cabin is the booking cabin and cabinClass the cabin grade; both are free strings.
     */
    @ApiModelProperty("舱位")
    private String cabin;

    @ApiModelProperty("舱等")
    private String cabinClass;

    @ApiModelProperty("代码共享标识")
    private String codeShare;

    @ApiModelProperty("出发城市code")
    private String depCityCode;

    @ApiModelProperty("出发机场code")
    private String depAirportCode;

    @ApiModelProperty("出发国家code")
    private String depCountryCode;


    @ApiModelProperty("出发航站楼")
    private String depTerminal;


    /**
     * LocalDateTime stores no zone, so subtracting departure from arrival gives the true elapsed
     * time only when both airports share a zone; duration is stored separately as a string.
     */
    @ApiModelProperty("出发时间")
    private LocalDateTime depDateTime;

    @ApiModelProperty("到达时间")
    private LocalDateTime arrDateTime;

    @ApiModelProperty("到达国家code")
    private String arrCountryCode;

    @ApiModelProperty("到达城市code")
    private String arrCityCode;

    @ApiModelProperty("到达机场code")
    private String arrAirportCode;

    @ApiModelProperty("到达航站楼")
    private String arrTerminal;

    @ApiModelProperty("飞行时长")
    private String duration;

    @ApiModelProperty("机型")
    private String aircraftCode;

    @ApiModelProperty("经停机场")
    private String stopAirport;

    @ApiModelProperty("经停城市")
    private String stopCity;
    /**
     * penaltyId identifies the fare rules and penaltyInfo holds their text.
     */
    @ApiModelProperty("客规的唯一标识")
    private String penaltyId;
    @ApiModelProperty("客规")
    private String penaltyInfo;

    @ApiModelProperty("航司大编")
    private String airlineCode;


    /**
     * Set only on insert, and only when a MetaObjectHandler is registered; updateTime is filled on
     * both insert and update.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;


    /**
     * The user ids have no fill annotation, so the caller must set them.
     */
    private String createUserId;

    private String updateUserId;

    /**
     * As static fields, these constants are left out of the getters, equals, hashCode and
     * serialized state.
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

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";

    public static final String AIRLINE_CODE = "airline_code";

}
