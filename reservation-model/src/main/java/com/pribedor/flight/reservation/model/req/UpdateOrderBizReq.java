/*
 * Updates an order's payment details: currency, amount paid and a rate, with the last two as
 * BigDecimal to keep exact decimal values.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class UpdateOrderBizReq extends BaseModel {

    private String orderNo;

    private String payCurrency;

    private BigDecimal payPrice;

    private BigDecimal rate;
}
