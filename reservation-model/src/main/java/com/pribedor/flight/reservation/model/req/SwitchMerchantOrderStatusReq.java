/*
 * Request to change the status of an ancillary (supplier) order under a main order. Only @Data is
 * applied, so setters return void, and equality ignores BaseModel's fields, unlike the sibling
 * requests.
 */
package com.pribedor.flight.reservation.model.req;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.time.LocalDateTime;

@ApiModel(description = "辅营（供应商订单）状态订单请求")
@Data
public class SwitchMerchantOrderStatusReq extends BaseModel {
    @ApiModelProperty(value = "订单号", required = true)
    private String orderNo;
    @ApiModelProperty(value = "辅营订单号")
    private String ancillaryMerchantOrderNo;
    @ApiModelProperty(value = "辅营订单状态", required = true)
    private OrderStatusEnum status;
    @ApiModelProperty(value = "SeatMap、Checkin、 Baggage、...", required = true)
    private String ancillaryProduct;
    /**
     * Jackson handles this through the JSR-310 LocalDateTime serializer and deserializer, so no
     * zone or offset is carried.
     */
    @ApiModelProperty(value = "订单状态变更")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime statusAlterTime;
}
