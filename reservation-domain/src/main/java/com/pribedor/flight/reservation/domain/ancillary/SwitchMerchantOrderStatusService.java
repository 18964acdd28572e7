/*
 * Functional contract, usable as a lambda, that switches a merchant order's status and reports a
 * boolean result.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.req.SwitchMerchantOrderStatusReq;

@FunctionalInterface
public interface SwitchMerchantOrderStatusService {

    boolean switchMerchantOrderStatus(SwitchMerchantOrderStatusReq switchMerchantOrderStatusReq);
}
