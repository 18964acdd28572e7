/*
 * Declares three Gordian baggage operations: handling baggage for a new order against a group
 * extra order and its package ticket orders, checking a passenger's basket, and fulfilling by id.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;

import java.util.List;
import java.util.Map;

public interface GordianBaggageService {
    void dealGordianBaggage(String newOrderNo, String groupExtraOrderNo, List<PackageTicketOrder> packageTicketOrderList);

    void gordianBaggageCheckBasket(String orderNo, String passengerNo, Map<String, String> passengerMaps);

    void gordianBaggageFulfill(String orderNo, String passengerNo, String id, Map<String, String> passengerMaps);
}
