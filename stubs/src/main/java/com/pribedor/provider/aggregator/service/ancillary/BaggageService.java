package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.BaggageOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequest;

public interface BaggageService {

    ProviderResult<BaggageOrderResult> order(BaggageRequest request);
}
