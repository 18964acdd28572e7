package com.pribedor.provider.aggregator.service.airhelp;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookResponse;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpCancellationRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpOKResponse;

// Stand-in for the provider aggregator's AirHelp flight-delay insurance service (Dubbo).
public interface AirHelpService {

    ProviderResult<AirHelpBookResponse> booking(AirHelpBookRequest request);

    ProviderResult<AirHelpOKResponse> cancellation(AirHelpCancellationRequest request);
}
