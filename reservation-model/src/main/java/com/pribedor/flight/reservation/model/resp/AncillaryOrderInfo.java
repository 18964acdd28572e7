/*
 * Pairs an order number with its status text, both plain strings that may be null; Lombok
 * generates the accessors.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 未出单辅营订单项
 */
@Data
public class AncillaryOrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "辅营订单号")
    private String orderNo;

    @ApiModelProperty(value = "订单状态")
    private String orderStatus;
}
