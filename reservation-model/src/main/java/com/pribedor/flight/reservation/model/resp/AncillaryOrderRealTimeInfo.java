/*
 * Real-time view of an ancillary order, holding the order number and exactly one nested
 * AncillaryOrderTypeInfo.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel(value = "辅营订单实时信息")
public class AncillaryOrderRealTimeInfo extends BaseModel {

    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "辅营订单类型信息")
    private AncillaryOrderTypeInfo ancillaryOrderTypeInfo;

}
