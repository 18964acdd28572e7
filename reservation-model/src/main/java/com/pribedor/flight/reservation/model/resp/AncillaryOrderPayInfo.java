/*
 * Response model carrying the payable amount and currency of one ancillary order, together with
 * its main order number; Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel(value = "辅营订单号返回钱和币种")
public class AncillaryOrderPayInfo extends BaseModel {

    @ApiModelProperty(value = "主订单号")
    private String orderNo;

    @ApiModelProperty(value = "辅营订单号")
    private String ancillaryOrderNo;

    @ApiModelProperty(value = "辅营类型 行李BG 值机选座CKI 保险INS")
    private String ancillaryType;

    /**
     * The amount is stored as text rather than as a number, so read it together with currency.
     */
    @ApiModelProperty(value = "金额")
    private String amount;

    @ApiModelProperty(value = "币种")
    private String currency;
}
