package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderResult;

// Stand-in for the provider aggregator's flight refund service (Dubbo).
public interface FlightRefundOrderService {

    ProviderResult<RefundOrderResult> refundOrder(RefundOrderRequest request);
}
