/*
 * Carries one transfer point of an order's flight journey as a serializable response object;
 * Lombok's @Data generates the accessors, equals, hashCode and toString, and the Swagger
 * annotations document each field.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@ApiModel(value = "OrderFlightTransfer对象", description = "(机票的journeys segment transfer)")
@Data
public class OrderFlightTransfer implements Serializable {

    private Long id;

    @ApiModelProperty(value = "flight_detail_id")
    private String flightDetailId;

    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    @ApiModelProperty(value = "flightId")
    private String flightId;

    @ApiModelProperty(value = "业务订单编号(暂留)")
    private String bizNo;

    /**
     * Holds the ids of the two segments joined at this transfer in one comma-separated string, so
     * readers must split it to get each id.
     */
    @ApiModelProperty(value = "两个航段的id 用,分隔")
    private String segmentIdRef;

    @ApiModelProperty(value = "行李是否直挂")
    private String ifThrough;

    @ApiModelProperty(value = "跨天数")
    private Integer crossDay;

    @ApiModelProperty(value = "中转机场")
    private String transferAirport;

    @ApiModelProperty(value = "中转城市")
    private String transferCity;

    @ApiModelProperty(value = "中转间隔")
    private String transferDuration;

    /**
     * Sort key for an order's transfers when a journey has several stops.
     */
    @ApiModelProperty(value = "中转的先后顺序排序")
    private Integer transferStep;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String createUserId;

    private String updateUserId;
}
