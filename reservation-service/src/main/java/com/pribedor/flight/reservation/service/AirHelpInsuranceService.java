/*
 * Declares lookups of flight-delay insurance products for an order, priced in a currency the
 * caller gives: one returns the full list, the other one product's details.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.resp.AirHelpQueryDto;

import java.util.List;

public interface AirHelpInsuranceService {
    /**
     * airHelp-航延险核心调用逻辑
     * @param currency
     * @param orderNo
     */
    ReservationResult<List<AirHelpQueryDto>> getAirHelpProduct(String currency, String orderNo);

    /**
     * airHelp-航延险核心调用逻辑(获取商品详情接口)
     * @param currency
     * @param orderNo
     */
    ReservationResult<AirHelpQueryDto> getAirHelpProductInfo(String currency, String orderNo);
}
