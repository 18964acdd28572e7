/*
 * Request naming the order to reset by its order number, with a nullable bundle-order flag.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;

@Data
public class CheckinSeatOrderResetReq extends BaseModel {
    private String orderNo;
    private Boolean isAncillaryBundle; // 是否是综合增值产品订单
}
