package com.pribedor.provider.aggregator.service.airhelp;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookResponse;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpCancellationRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpOKResponse;

public interface AirHelpService {

    ProviderResult<AirHelpBookResponse> booking(AirHelpBookRequest request);

    ProviderResult<AirHelpOKResponse> cancellation(AirHelpCancellationRequest request);
}
