/*
 * Holds one flight segment of an order as a MyBatis-Plus entity mapped to table t_order_flight,
 * carrying the order and business numbers, the trip type and the segment's sequence. Lombok's
 * @Data generates getters, setters, equals, hashCode and toString, and @Accessors(chain = true)
 * makes each setter return this, so setters can be chained. The id comes from the database's
 * auto-increment. createTime is marked for auto-fill on insert, and updateTime on both insert and
 * update. The static constants give each column's name for building queries by column name.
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
import java.time.LocalDateTime;

/**
 * <p>
 * t_order_flight
 * OrderFlight对象  flight表
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@TableName("t_order_flight")
@ApiModel(value = "OrderFlight对象", description = "flight表")
public class OrderFlight implements Serializable {

    /**
     * Fixed at 1L so serialized instances stay compatible until it is changed; being static,
     * MyBatis-Plus does not map it to a column.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键ID
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * Mapped to flight_id by MyBatis-Plus's default camel-case to underscore naming, since no
     * TableField annotation overrides it; this matches FLIGHT_ID below.
     */
    @ApiModelProperty(value = "flightId")
    private String flightId;
    /**
     * 订单编号
     */
    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    /**
     * 业务订单编号
     */
    @ApiModelProperty(value = "业务订单编号")
    private String bizNo;

    /**
     * 去程 回程 
     */
    @ApiModelProperty(value = "去程 回程 ")
    private String tripType;

    /**
     * flight的顺序
     */
    @ApiModelProperty(value = "flight的顺序")
    private Integer flightSequence;

    /**
     * 出发机场code
     */
    @ApiModelProperty(value = "出发机场code")
    private String depAirportCode;

    /**
     * 出发城市code
     */
    @ApiModelProperty(value = "出发城市code")
    private String depCityCode;

    /**
     * 到达机场code
     */
    @ApiModelProperty(value = "到达机场code")
    private String arrAirportCode;

    /**
     * 到达城市code
     */
    @ApiModelProperty(value = "到达城市code")
    private String arrCityCode;

    /**
     * 时长
     */
    @ApiModelProperty(value = "时长")
    private String duration;

    /**
     * 出发时间
     */
    @ApiModelProperty(value = "出发时间")
    private String depTime;

    /**
     * 到达时间
     */
    @ApiModelProperty(value = "到达时间")
    private String arrTime;

    /**
     * 起飞时间——数据库时间
     */
    @ApiModelProperty(value = "起飞时间——数据库时间")
    private LocalDateTime depTimeDb;

    /**
     * 到达时间——数据库时间
     */
    @ApiModelProperty(value = "到达时间——数据库时间")
    private LocalDateTime arrTimeDb;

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
     * 创建人ID
     */
    private String createUserId;

    /**
     * 编辑人ID
     */
    private String updateUserId;

    /**
     * One snake_case column name per mapped field, for string-based query wrappers; these are
     * static, so they are not treated as columns themselves.
     */
    public static final String ID = "id";

    public static final String FLIGHT_ID = "flight_id";

    public static final String ORDER_NO = "order_no";

    public static final String BIZ_NO = "biz_no";

    public static final String TRIP_TYPE = "trip_type";

    public static final String FLIGHT_SEQUENCE = "flight_sequence";

    public static final String DEP_AIRPORT_CODE = "dep_airport_code";

    public static final String DEP_CITY_CODE = "dep_city_code";

    public static final String ARR_AIRPORT_CODE = "arr_airport_code";

    public static final String ARR_CITY_CODE = "arr_city_code";

    public static final String DURATION = "duration";

    public static final String DEP_TIME = "dep_time";

    public static final String ARR_TIME = "arr_time";

    /**
     * dep_time_db and arr_time_db are the datetime columns, separate from the string dep_time and
     * arr_time, so filters on them compare datetime values, not text.
     */
    public static final String DEP_TIME_DB = "dep_time_db";

    public static final String ARR_TIME_DB = "arr_time_db";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    /**
     * Last of the column constants; nothing derives them from the fields, so a new field needs its
     * constant added by hand.
     */
    public static final String UPDATE_USER_ID = "update_user_id";
}
