package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.contracts.KoalaContractsRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions.KoalaSubscriptionRequestInfo;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsResponse;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsResponse;

// Stand-in for the provider aggregator's Koala insurance service (Dubbo).
public interface InsuranceService {

    ProviderResult<KoalaSubscriptionsResponse> koalaSubscriptions(KoalaSubscriptionRequestInfo request);

    ProviderResult<KoalaContractsResponse> koalaClaimContract(KoalaContractsRequestInfo request);
}
