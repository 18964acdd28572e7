/*
 * Reports whether an unexpired order exists, with a payment link; the Boolean flag stays null
 * until set.
 */
package com.pribedor.flight.reservation.model.req.adpayment;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class AdPaymentExpiredStatusDTO extends BaseModel {

    @ApiModelProperty(value = "是否存在未过期的订单")
    private Boolean existNoExpired;

    @ApiModelProperty(value = "支付链接")
    private String paymentUrl;
}
