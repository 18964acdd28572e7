/*
 * Response data saying whether an order has bought the checked-for product. Lombok @Data generates
 * the getters, setters, equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@ApiModel("校验是否购买过airHelp产品")
@Data
public class CheckPurchaseRecordDto  implements Serializable {


    @ApiModelProperty(value = "订单号")
    private String orderNo;

    /**
     * This is a String flag, not a boolean: callers must compare it against "Y" or "N".
     */
    @ApiModelProperty(value = "是否 购买  Y 购买 N 未购买")
    private String isPurchase;
}
