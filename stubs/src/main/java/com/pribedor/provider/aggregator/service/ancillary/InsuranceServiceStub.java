// Stand-in for the Koala insurance API: subscribes contracts for the quotes it keeps and claims them.
package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.contracts.KoalaContractsRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions.KoalaSubscriptionRequestInfo;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsResponse;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaReferenceQuote;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionContract;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequestData;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsResponse;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsResponseData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class InsuranceServiceStub implements InsuranceService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /** Product types covered by each quote reference. */
    private final Map<String, List<String>> quotes = new ConcurrentHashMap<>();
    /** Contracts by contract id. */
    private final Map<String, KeptContract> contracts = new ConcurrentHashMap<>();

    private static class KeptContract {
        final String bookingNumber;
        final String type;
        volatile String status = "active";

        KeptContract(String bookingNumber, String type) {
            this.bookingNumber = bookingNumber;
            this.type = type;
        }
    }

    /** Keeps a quote the customer got from Koala while shopping, with the product types it covers. */
    public void keepQuote(String reference, List<String> productTypes) {
        quotes.put(reference, productTypes);
    }

    @Override
    public ProviderResult<KoalaSubscriptionsResponse> koalaSubscriptions(KoalaSubscriptionRequestInfo request) {
        KoalaSubscriptionsRequestData data = request.getKoalaSubscriptionsRequest() == null ? null : request.getKoalaSubscriptionsRequest().getData();
        if (data == null || data.getCustomer() == null || CollectionUtils.isEmpty(data.getQuotes())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "a subscription needs a customer and quotes");
        }
        for (KoalaReferenceQuote quote : data.getQuotes()) {
            if (quote.getReference() == null || !quotes.containsKey(quote.getReference())) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown quote " + quote.getReference());
            }
            if (CollectionUtils.isEmpty(quote.getTravelers())) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "quote " + quote.getReference() + " has no travelers");
            }
        }
        List<KoalaSubscriptionContract> subscribed = new ArrayList<>();
        for (KoalaReferenceQuote quote : data.getQuotes()) {
            for (String type : quotes.get(quote.getReference())) {
                String id = "KC" + SEQ.incrementAndGet();
                contracts.put(id, new KeptContract(data.getBookingNumber(), type));
                KoalaSubscriptionContract.Product product = new KoalaSubscriptionContract.Product();
                product.setType(type);
                KoalaSubscriptionContract contract = new KoalaSubscriptionContract();
                contract.setId(id);
                contract.setProduct(product);
                subscribed.add(contract);
            }
        }
        KoalaSubscriptionsResponseData responseData = new KoalaSubscriptionsResponseData();
        responseData.setBookingNumber(data.getBookingNumber());
        responseData.setContracts(subscribed);
        KoalaSubscriptionsResponse response = new KoalaSubscriptionsResponse();
        response.setData(responseData);
        return ProviderResult.success(response);
    }

    @Override
    public ProviderResult<KoalaContractsResponse> koalaClaimContract(KoalaContractsRequestInfo request) {
        KeptContract kept = request.getContractId() == null ? null : contracts.get(request.getContractId());
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown contract " + request.getContractId());
        }
        kept.status = "claimed";
        KoalaContractsResponse.ContractData data = new KoalaContractsResponse.ContractData();
        data.setId(request.getContractId());
        data.setStatus(kept.status);
        KoalaContractsResponse response = new KoalaContractsResponse();
        response.setData(data);
        return ProviderResult.success(response);
    }

    /** Status of a kept contract (active, claimed), or null when unknown. */
    public String contractStatus(String contractId) {
        KeptContract kept = contracts.get(contractId);
        return kept == null ? null : kept.status;
    }
}
