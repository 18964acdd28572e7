/*
 * Request carrying one after-sale record for an order, typed as refund, rebooking or flight
 * change. Lombok @Data generates accessors, equals, hashCode and toString. @Accessors(chain =
 * true) makes each setter return this, so calls can be chained when building the request.
 */
package com.pribedor.flight.reservation.model.req;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@Accessors(chain = true)
public class AfterSaleCommitReq implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiModelProperty(value = "公司内部总订单号")
    private String orderNo;
    @ApiModelProperty(value = "记录申请时间")
    private LocalDateTime recordTime;
    @ApiModelProperty(value = "售后订单号")
    private String recordOrderNo;
    @ApiModelProperty(value = "乘客姓名")
    private String passengerName;
    @ApiModelProperty(value = "record详情")
    private String recordDetails;
    @ApiModelProperty(value = "自愿/非自愿")
    private String recordType;
    @ApiModelProperty(value = "记录订单状态")
    private String recordStatus;
    /**
     * Codes as given by the annotation: 1 refund, 2 rebooking, 3 flight change. Being an Integer,
     * the field stays null until set.
     */
    @ApiModelProperty(value = "1退票 2改签 3航变")
    private Integer afterSaleType;
    private String createUser;
    private String updateUser;
}
