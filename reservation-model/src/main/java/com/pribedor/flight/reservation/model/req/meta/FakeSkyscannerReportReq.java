/*
 * Like the pre-report request, but also carrying the request JSON; both strings must be non-blank
 * under bean validation.
 */
package com.pribedor.flight.reservation.model.req.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

@Data
public class FakeSkyscannerReportReq implements Serializable {

    private static final long serialVersionUID = 1L;


    @ApiModelProperty("订单号")
    @NotBlank
    private String orderNo;
    /**
     * Primitive, so it defaults to false when not set.
     */
    @ApiModelProperty("是虚假订单")
    private boolean fake;

    @ApiModelProperty("请求")
    @NotBlank
    private String requestJson;
}
