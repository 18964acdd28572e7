/*
 * Serializable data model holding one weekday code and that day's list of WaylayTime entries;
 * chained accessors let setters return this, as in setDayCode("MONDAY").setWaylayTimes(list).
 */
package com.pribedor.flight.reservation.model.waylay;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class WayLayWeek implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("星期几的英文 MONDAY...")
    private String dayCode;
    /**
     * Nothing here fills or checks this list, so it may be null.
     */
    @ApiModelProperty("时间数组")
    private List<WaylayTime> waylayTimes;
}
