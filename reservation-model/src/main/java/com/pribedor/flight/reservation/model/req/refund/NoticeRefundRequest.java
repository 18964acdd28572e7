/*
 * Refund notice payload holding commit status, trace number, merchant denial reason, refund serial
 * number and refund type, all nullable.
 */
package com.pribedor.flight.reservation.model.req.refund;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Setters return this, so calls can be chained.
 */
@Data
@Accessors(chain = true)
public class NoticeRefundRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 提交状态
     */
    private Integer commitStatus;
    /**
     * 通知流水号
     */
    private String traceId;
    /**
     * 商家退票废除原因
     */
    private String DenialReason;
    /**
     * 退票申请流水号
     */
    private String refundSerialNo;
    /**
     * 退款方式
     */
    private Integer refundType;
}
