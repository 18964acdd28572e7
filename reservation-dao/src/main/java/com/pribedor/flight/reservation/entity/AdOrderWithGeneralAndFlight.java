package com.pribedor.flight.reservation.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;

/**
 * Result row of the join of t_order_ad with t_order_general and the first t_order_flight
 * (OrderAdServiceImpl.listPaySuccessWithGenerate): the ad order's columns plus the order's issue time
 * and the flight's departure time. Not a table of its own.
 */
@Data
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "AdOrderWithGeneralAndFlight对象", description = "广告支付订单及订单出票、首个航程出发时间")
public class AdOrderWithGeneralAndFlight extends OrderAd {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("订单出票时间(t_order_general.issued_time)")
    private LocalDateTime issuedTime;

    @ApiModelProperty("首个航程出发时间(t_order_flight.dep_time_db)")
    private LocalDateTime departureTime;
}
