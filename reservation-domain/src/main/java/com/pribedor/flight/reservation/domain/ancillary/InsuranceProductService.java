package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.resp.InsurancePurchaseResp;

/**
 * One insurance product; InsuranceProductFactory looks its beans up by bean name (e.g. "AirHelp").
 */
public interface InsuranceProductService {

    InsurancePurchaseResp purchaseInsurance(String orderNo);
}
