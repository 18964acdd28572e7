/*
 * Pairs an ancillary order number with its type; AncillaryOrderRealTimeInfo nests one of these.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel(value = "辅营订单信息")
public class AncillaryOrderTypeInfo extends BaseModel {

    @ApiModelProperty(value = "辅营订单号")
    private String ancillaryOrderNo;

    /**
     * The documented values name providers, unlike the BG/CKI/INS codes in AncillaryOrderPayInfo.
     */
    @ApiModelProperty(value = "Koala、AirHelp")
    private String ancillaryType;
}
