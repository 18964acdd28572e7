// Stand-in for the Koala insurance API: subscribes contracts for the quotes it is sent, of the product types their references name, and claims them.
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class InsuranceServiceStub implements InsuranceService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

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

    @Override
    public ProviderResult<KoalaSubscriptionsResponse> koalaSubscriptions(KoalaSubscriptionRequestInfo request) {
        KoalaSubscriptionsRequestData data = request.getKoalaSubscriptionsRequest() == null ? null : request.getKoalaSubscriptionsRequest().getData();
        if (data == null || data.getCustomer() == null || CollectionUtils.isEmpty(data.getQuotes())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "a subscription needs a customer and quotes");
        }
        for (KoalaReferenceQuote quote : data.getQuotes()) {
            if (productTypes(quote.getReference()).isEmpty()) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "quote reference " + quote.getReference() + " names no product type");
            }
            if (CollectionUtils.isEmpty(quote.getTravelers())) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "quote " + quote.getReference() + " has no travelers");
            }
        }
        List<KoalaSubscriptionContract> subscribed = new ArrayList<>();
        for (KoalaReferenceQuote quote : data.getQuotes()) {
            for (String type : productTypes(quote.getReference())) {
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

    /**
     * The product types a quote covers: its reference, as Koala made it while the customer shopped, names them
     * before a colon, comma-separated (cancellation:KQ-1); none when the reference has no such part.
     */
    private static List<String> productTypes(String reference) {
        int colon = reference == null ? -1 : reference.indexOf(':');
        return colon <= 0 ? List.of() : Arrays.asList(reference.substring(0, colon).split(","));
    }

    /** Status of a kept contract (active, claimed), or null when unknown. */
    public String contractStatus(String contractId) {
        KeptContract kept = contracts.get(contractId);
        return kept == null ? null : kept.status;
    }
}
