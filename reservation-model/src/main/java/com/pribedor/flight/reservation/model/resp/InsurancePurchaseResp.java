/*
 * Result of one insurance purchase: a code plus the order and insurance order numbers.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * Answer of an insurance purchase (InsuranceProductService.purchaseInsurance).
 */
@Data
public class InsurancePurchaseResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive int, so an unset code reads 0, which is the value documented as success.
     */
    @ApiModelProperty(value = "结果码 0成功")
    private int code;

    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "保险订单号")
    private String insuranceOrderNo;
}
