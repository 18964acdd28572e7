/*
 * Identifies the order and trip to fulfil; any further fields come from BaseModel.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;

import lombok.Data;

@Data
public class GordianOrderFulfillReq extends BaseModel {
    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 行程号
     */
    private String tripId;
}
