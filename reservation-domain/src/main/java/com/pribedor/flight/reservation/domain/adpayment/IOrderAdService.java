/*
 * Declares the lookups on ad payment orders: fetching one by its ad order number, and listing paid
 * ones joined with their booking's issue and departure data.
 */
package com.pribedor.flight.reservation.domain.adpayment;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.AdOrderWithGeneralAndFlight;
import com.pribedor.flight.reservation.entity.OrderAd;

import java.util.List;

public interface IOrderAdService extends MPJBaseService<OrderAd> {
   
    OrderAd getByAdOrderNo(String adOrderNo);
    
    List<AdOrderWithGeneralAndFlight> listPaySuccessWithGenerate();

}
