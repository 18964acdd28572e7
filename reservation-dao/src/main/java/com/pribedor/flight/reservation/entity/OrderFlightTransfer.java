/*
 * Maps one row of table t_order_flight_transfer, which stores one transfer point of a
 * multi-segment flight in an order, through MyBatis-Plus. Lombok generates the accessors, equals,
 * hashCode and toString, and the chained setters return the object itself, so a row can be built
 * in one expression. The string constants give each column's snake_case name for building query
 * conditions without repeating literals.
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
import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * <p>
 * flight多段中转表
 * </p>
 */
@Data
@Accessors(chain = true)
@TableName("t_order_flight_transfer")
@ApiModel(value = "OrderFlightTransfer对象", description = "flight多段中转表")
public class OrderFlightTransfer implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * The database assigns this key on insert, so leave it null when inserting and read it back
	 * from the object afterwards.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Long id;

	@ApiModelProperty("flight_detail_id")
    private String flightDetailId;

	@ApiModelProperty("订单编号")
    private String orderNo;

	@ApiModelProperty("flightId")
    private String flightId;

	@ApiModelProperty("业务订单编号(暂留)")
    private String bizNo;

	/**
	 * Stored as one plain string, so callers must join the segment ids with commas when writing
	 * and split them when reading.
	 */
	@ApiModelProperty("两个航段的id 用,分隔")
    private String segmentIdRef;

	@ApiModelProperty("行李是否直挂")
    private String ifThrough;

	@ApiModelProperty("跨天数")
    private Integer crossDay;

	@ApiModelProperty("中转机场")
    private String transferAirport;

	@ApiModelProperty("中转城市")
    private String transferCity;

	@ApiModelProperty("中转间隔")
    private String transferDuration;

	/**
	 * Ordering key among transfer rows; sort by this column to rebuild the sequence of stops.
	 */
	@ApiModelProperty("中转的先后顺序排序")
    private Integer transferStep;

	@ApiModelProperty("中转的承运航司")
    private String transferOperatingCarrier;

	@ApiModelProperty("中转的承运航司航班号")
    private String transferOperatingFlightNo;

	@ApiModelProperty("中转航班号")
    private String transferFlightNumber;

	@ApiModelProperty("出发航站楼")
    private String transferDepTerminal;

	@ApiModelProperty("到达航站楼")
    private String transferArrTerminal;

    /**
     * MyBatis-Plus fills this through its field fill handler on insert only, and an update leaves
     * the stored value as it is.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Filled on both insert and update, so it tracks the latest write when the fill handler
     * supplies a value.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

	/**
	 * Unlike the two timestamps, the user ids have no fill setting, so the calling code must set
	 * them itself.
	 */
	private String createUserId;

	private String updateUserId;


    /**
     * MyBatis-Plus does not map static fields as columns. Each constant holds the column name that
     * its matching field maps to under underscore naming.
     */
    public static final String ID = "id";

    public static final String FLIGHT_DETAIL_ID = "flight_detail_id";

    public static final String ORDER_NO = "order_no";

    public static final String FLIGHT_ID = "flight_id";

    public static final String BIZ_NO = "biz_no";

    public static final String SEGMENT_ID_REF = "segment_id_ref";

    public static final String IF_THROUGH = "if_through";

    public static final String CROSS_DAY = "cross_day";

    public static final String TRANSFER_AIRPORT = "transfer_airport";

    public static final String TRANSFER_CITY = "transfer_city";

    public static final String TRANSFER_DURATION = "transfer_duration";

    public static final String TRANSFER_STEP = "transfer_step";

    public static final String TRANSFER_OPERATING_CARRIER = "transfer_operating_carrier";

    public static final String TRANSFER_OPERATING_FLIGHT_NO = "transfer_operating_flight_no";

    public static final String TRANSFER_FLIGHT_NUMBER = "transfer_flight_number";

    public static final String TRANSFER_DEP_TERMINAL = "transfer_dep_terminal";

    public static final String TRANSFER_ARR_TERMINAL = "transfer_arr_terminal";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";
}
