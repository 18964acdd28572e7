package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.BaggageOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequest;

// Stand-in for the provider aggregator's baggage ancillary service (Dubbo).
public interface BaggageService {

    ProviderResult<BaggageOrderResult> order(BaggageRequest request);
}
