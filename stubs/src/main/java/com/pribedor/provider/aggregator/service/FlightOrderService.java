package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoResult;

// Stand-in for the provider aggregator's flight order service (Dubbo).
public interface FlightOrderService {

    ProviderResult<OrderInfoResult> getOrder(OrderInfoRequest request);
}
