/*
 * Describes one flight of an order: trip direction, sequence number, departure and arrival airport
 * and city codes, duration, and times held twice, as text and as LocalDateTime, plus audit fields.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Answer copy of entity.OrderFlight (same fields, same types).
 */
@Data
@ApiModel(value = "OrderFlight对象", description = "flight表")
public class OrderFlight implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    @ApiModelProperty(value = "flightId")
    private String flightId;

    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    @ApiModelProperty(value = "业务订单编号")
    private String bizNo;

    @ApiModelProperty(value = "去程 回程 ")
    private String tripType;

    /**
     * Nothing here checks the sequence for gaps, duplicates or null.
     */
    @ApiModelProperty(value = "flight的顺序")
    private Integer flightSequence;

    @ApiModelProperty(value = "出发机场code")
    private String depAirportCode;

    @ApiModelProperty(value = "出发城市code")
    private String depCityCode;

    @ApiModelProperty(value = "到达机场code")
    private String arrAirportCode;

    @ApiModelProperty(value = "到达城市code")
    private String arrCityCode;

    /**
     * The duration is a string, not a java.time.Duration, so no unit is enforced.
     */
    @ApiModelProperty(value = "时长")
    private String duration;

    /**
     * depTime and arrTime are strings kept beside depTimeDb and arrTimeDb, and no code here keeps
     * the two forms in step.
     */
    @ApiModelProperty(value = "出发时间")
    private String depTime;

    @ApiModelProperty(value = "到达时间")
    private String arrTime;

    @ApiModelProperty(value = "起飞时间——数据库时间")
    private LocalDateTime depTimeDb;

    @ApiModelProperty(value = "到达时间——数据库时间")
    private LocalDateTime arrTimeDb;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String createUserId;

    private String updateUserId;

}
