/*
 * Wraps one date string for a query.
 */
package com.pribedor.flight.reservation.model.req.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

@Data
public class FindSkyscannerClickInfoReq implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("日期")
    @NotBlank
    private String date;
}
