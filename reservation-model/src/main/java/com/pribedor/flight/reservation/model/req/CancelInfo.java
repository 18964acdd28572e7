/*
 * Serializable request holding only the order number to cancel, with serialVersionUID fixed at 1.
 */
package com.pribedor.flight.reservation.model.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 取消订单请求
 */
@Data
public class CancelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
}
