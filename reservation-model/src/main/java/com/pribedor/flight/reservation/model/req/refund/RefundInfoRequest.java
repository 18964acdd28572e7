/*
 * Carries the inputs of a refund request as a serializable Lombok bean: the order and business
 * numbers, the lists of flight and passenger ids it covers, and attached file URLs.
 */
package com.pribedor.flight.reservation.model.req.refund;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and the chain setting makes
 * each setter return this, so setters can be strung together.
 */
@Data
@Accessors(chain = true)
public class RefundInfoRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 业务编号
     */
    private String bizNo;

    /**
     * 航线ID
     */
    private List<String> flightIds;

    /**
     * 乘客ID
     */
    private List<String> passengerIds;

    /**
     * 退款类型
     */
    private Integer refundType;

    /**
     * 退款备注
     */
    private String remark;

    /**
     * 退款申请id
     */
    private String refundPriceId;
    
    /**
     * 文件URL
     */
    private List<String> fileUrl;
}
