package com.pribedor.flight.reservation.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;

/**
 * Result row of the join of t_order_general with its first t_order_flight (OrderGeneralServiceImpl.listIssuedWithFlight):
 * the order's columns plus the departure time of that flight. Not a table of its own.
 */
@Data
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "OrderGeneralWithFlight对象", description = "订单总单及首个航程出发时间")
public class OrderGeneralWithFlight extends OrderGeneral {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("首个航程出发时间(t_order_flight.dep_time_db)")
    private LocalDateTime departureTime;
}
