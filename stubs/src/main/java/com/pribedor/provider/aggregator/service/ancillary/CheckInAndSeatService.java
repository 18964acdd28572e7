package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatRequest;

// Stand-in for the provider aggregator's check-in and seat ancillary service (Dubbo).
public interface CheckInAndSeatService {

    ProviderResult<OrderResult> order(CheckInAndSeatRequest request);
}
