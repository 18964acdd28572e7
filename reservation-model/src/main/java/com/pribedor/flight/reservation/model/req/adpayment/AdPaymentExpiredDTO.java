/*
 * Serializable request that names the order and product type whose payment expired.
 */
package com.pribedor.flight.reservation.model.req.adpayment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@Data
public class AdPaymentExpiredDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Swagger annotation that only labels the field as the order number.
     */
    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "产品类型")
    private String productType;
}
