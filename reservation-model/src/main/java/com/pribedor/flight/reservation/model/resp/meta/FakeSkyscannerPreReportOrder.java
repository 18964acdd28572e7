/*
 * Records one order number with a fake flag and the time it was recorded.
 */
package com.pribedor.flight.reservation.model.resp.meta;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A recorded Skyscanner pre-report (entity.FakeSkyscannerPreReport).
 */
@Data
@ApiModel("待上报订单")
public class FakeSkyscannerPreReportOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("订单号")
    private String orderNo;

    /**
     * This Integer flag has 1 and 0 documented; null or other values are not rejected.
     */
    @ApiModelProperty("是虚假订单 1是 0否")
    private Integer fake;

    @ApiModelProperty("记录时间")
    private LocalDateTime createTime;
}
