/*
 * Carries an order number with the passengers to update on it; it implements Serializable directly
 * instead of extending BaseModel.
 */
package com.pribedor.flight.reservation.model.req;

import com.pribedor.flight.reservation.model.resp.OrderPassenger;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class UpdatePassengerInfoReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 乘机人列表
     */
    private List<OrderPassenger> orderPassengers;
}
