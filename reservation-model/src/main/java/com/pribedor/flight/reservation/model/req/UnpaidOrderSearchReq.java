/*
 * Search filter for orders not yet paid, narrowed by trace IDs, departure and arrival airport or
 * city codes, and trip type. Equality includes BaseModel's fields, and setters chain.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 未支付订单搜索请求参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@ApiModel(description = "未支付订单搜索请求参数")
public class UnpaidOrderSearchReq  extends BaseModel {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "traceIds")
    private List<String> traceIds;

    @ApiModelProperty(value = "到达机场code")
    private String arrAirportCode;

    @ApiModelProperty(value = "到达城市code")
    private String arrCityCode;

    @ApiModelProperty(value = "起飞机场code")
    private String depAirportCode;

    @ApiModelProperty(value = "起飞城市code")
    private String depCityCode;

    /**
     * Plain string whose allowed values (one-way, round-trip, multi-city) are listed only in the
     * API description; nothing here enforces them.
     */
    @ApiModelProperty(value = "'去程', '往返', '多程'")
    private String tripType;
}
