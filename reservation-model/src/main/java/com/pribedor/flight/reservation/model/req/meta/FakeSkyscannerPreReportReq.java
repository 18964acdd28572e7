/*
 * Request carrying an order number, which must be non-blank under bean validation, and a fake
 * flag.
 */
package com.pribedor.flight.reservation.model.req.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

@Data
public class FakeSkyscannerPreReportReq implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("订单号")
    @NotBlank
    private String orderNo;
    /**
     * Primitive, so it stays false when omitted.
     */
    @ApiModelProperty("是虚假订单")
    private boolean fake;
}
