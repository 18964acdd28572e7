/*
 * Holds a start and end time as text.
 */
package com.pribedor.flight.reservation.model.waylay;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class WaylayTime implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("开始时间 HH:mm")
    private String startTime;
    @ApiModelProperty("结束时间 HH:mm")
    private String endTime;
}
