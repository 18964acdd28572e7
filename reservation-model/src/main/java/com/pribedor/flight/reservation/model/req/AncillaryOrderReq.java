/*
 * Carries a status-change request for an ancillary order. The main order number and the status are
 * marked required. The ancillary order number, the change time and the repurchase flag are
 * optional, and a payment notification may come with the request. Lombok's @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.req;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@ApiModel(description = "辅营状态订单请求")
public class AncillaryOrderReq extends BaseModel {

    @ApiModelProperty(value = "订单号", required = true)
    private String orderNo;

    @ApiModelProperty(value = "辅营订单号")
    private String ancillaryOrderNo;

    @ApiModelProperty(value = "辅营订单状态", required = true)
    private OrderStatusEnum status;

    /**
     * The explicit jsr310 serializer and deserializer let Jackson handle this LocalDateTime
     * without relying on a time module registered on the mapper.
     */
    @ApiModelProperty(value = "订单状态变更")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private java.time.LocalDateTime statusAlterTime;

    /**
     * 是否二次购买
     */
    @ApiModelProperty(value = "是否二次购买")
    private boolean isAfterSale;

    private PaymentNotification paymentNotification;
}
