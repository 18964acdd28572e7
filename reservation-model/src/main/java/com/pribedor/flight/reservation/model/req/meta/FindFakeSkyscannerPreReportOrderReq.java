package com.pribedor.flight.reservation.model.req.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;

@Data
public class FindFakeSkyscannerPreReportOrderReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A null bound leaves that side open; the end date is inclusive.
     */
    @ApiModelProperty("开始日期")
    private LocalDate start;
    @ApiModelProperty("结束日期")
    private LocalDate end;
}
