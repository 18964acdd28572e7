/*
 * Groups the ancillary orders by product kind into four lists: baggage, check-in seat, insurance
 * and service. Nothing initialises these lists, so each may be null as well as empty.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "辅营所有产品")
public class AncillaryOrder extends BaseModel {

    @ApiModelProperty(value = "辅营-行李")
    private List<BaggageOrder> baggageOrderList;

    @ApiModelProperty(value = "辅营-值机选座")
    private List<CheckinSeatOrder> checkinSeatOrderList;

    @ApiModelProperty(value = "辅营-保险")
    private List<InsuranceOrder> insuranceOrderList;

    @ApiModelProperty(value = "辅营-服务包")
    private List<ServiceOrder> serviceOrderList;
}
