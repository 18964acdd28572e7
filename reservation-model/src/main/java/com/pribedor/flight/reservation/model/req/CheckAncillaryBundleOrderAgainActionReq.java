/*
 * Asks whether a bundle order may be acted on again, keyed by order number and a repurchase flag.
 * Generated equals and hashCode compare only these two fields, not BaseModel's.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 检查bundle订单是否允许再次操作请求
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ApiModel(description = "检查bundle订单是否允许再次操作请求")
public class CheckAncillaryBundleOrderAgainActionReq extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String orderNo;

    private boolean afterSale;
}
