// Stand-in for the TripAdd ancillary API: offers bundles from the products it keeps, and creates, keeps and cancels orders.
package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.orders.TripAddCancelOrderRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.v2.offers.TripaddV2CreateOrderRequestInfo;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.tripAdd.TripAddProduct;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferRequest;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferResponse;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddOrderStatusEnum;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderResponse;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCustomer;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddOrderProduct;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddPassengerPurchase;
import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderResponse;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class TripAddServiceStub implements TripAddService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /** Product catalogue by product id. */
    private final Map<String, KeptProduct> products = new ConcurrentHashMap<>();
    /** Orders by order id. */
    private final Map<String, KeptOrder> orders = new ConcurrentHashMap<>();

    private static class KeptProduct {
        final String bundleId;
        final String category;
        final BigDecimal netPrice;
        final BigDecimal fee;
        final BigDecimal total;

        KeptProduct(String bundleId, String category, BigDecimal netPrice, BigDecimal fee, BigDecimal total) {
            this.bundleId = bundleId;
            this.category = category;
            this.netPrice = netPrice;
            this.fee = fee;
            this.total = total;
        }
    }

    private static class KeptOrder {
        final String id;
        final String clientReferenceId;
        final List<String> productIds;
        final String confirmationCode;
        volatile String status = TripAddOrderStatusEnum.COMPLETED.name();

        KeptOrder(String id, String clientReferenceId, List<String> productIds, String confirmationCode) {
            this.id = id;
            this.clientReferenceId = clientReferenceId;
            this.productIds = productIds;
            this.confirmationCode = confirmationCode;
        }
    }

    /** Keeps a product TripAdd sells under a bundle, with its category and per-person pricing. */
    public void keepProduct(String bundleId, String productId, String category, BigDecimal netPrice, BigDecimal fee, BigDecimal total) {
        products.put(productId, new KeptProduct(bundleId, category, netPrice, fee, total));
    }

    @Override
    public ProviderResult<TripAddCreateBundleOfferResponse> bundleOffers(TripAddCreateBundleOfferRequest request) {
        if (CollectionUtils.isEmpty(request.getPassengers())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "an offer needs passengers");
        }
        List<String> productIds = products.entrySet().stream().filter(e -> e.getValue().bundleId.equals(request.getBundle_id()))
                .map(Map.Entry::getKey).sorted().collect(Collectors.toList());
        if (productIds.isEmpty()) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown bundle " + request.getBundle_id());
        }
        TripAddCreateBundleOfferResponse response = new TripAddCreateBundleOfferResponse();
        response.setId("OF" + SEQ.incrementAndGet());
        response.setProducts(productIds.stream().map(id -> {
            KeptProduct kept = products.get(id);
            TripAddProduct.Pricing pricing = new TripAddProduct.Pricing();
            pricing.setNet_price(kept.netPrice.toPlainString());
            pricing.setFee(kept.fee.toPlainString());
            pricing.setTotal(kept.total.toPlainString());
            TripAddProduct product = new TripAddProduct();
            product.setId(id);
            product.setPricing(pricing);
            return product;
        }).collect(Collectors.toList()));
        return ProviderResult.success(response);
    }

    @Override
    public ProviderResult<TripAddCreateOrderResponse> orders(TripAddCreateOrderRequest request) {
        return place(request.getClient_reference_id(), request.getPassenger_purchases(), request.getCustomer());
    }

    @Override
    public ProviderResult<TripaddV2CreateOrderResponse> createOrderV2(TripaddV2CreateOrderRequestInfo request) {
        TripaddV2CreateOrderRequest order = request.getTripaddV2CreateOrderRequest();
        if (order == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "no order in the request");
        }
        ProviderResult<TripAddCreateOrderResponse> placed = place(order.getClient_reference_id(), order.getPassenger_purchases(), order.getCustomer());
        if (placed.isFailure()) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, placed.getResultCodeMsg());
        }
        TripaddV2CreateOrderResponse response = new TripaddV2CreateOrderResponse();
        response.setId(placed.getBusinessObject().getId());
        response.setStatus(placed.getBusinessObject().getStatus());
        response.setConfirmation_code(placed.getBusinessObject().getConfirmation_code());
        return ProviderResult.success(response);
    }

    @Override
    public ProviderResult<TripAddCreateOrderResponse> cancelOrder(TripAddCancelOrderRequestInfo request) {
        KeptOrder kept = request.getOrderId() == null ? null : orders.get(request.getOrderId());
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown order " + request.getOrderId());
        }
        if (CollectionUtils.isEmpty(request.getProductIds()) || !kept.productIds.containsAll(request.getProductIds())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "products " + request.getProductIds() + " are not on order " + kept.id);
        }
        kept.status = TripAddOrderStatusEnum.CANCELLED.name();
        return ProviderResult.success(response(kept));
    }

    /** Status of a kept order (COMPLETED, CANCELLED), or null when unknown. */
    public String orderStatus(String orderId) {
        KeptOrder kept = orders.get(orderId);
        return kept == null ? null : kept.status;
    }

    private ProviderResult<TripAddCreateOrderResponse> place(String clientReferenceId, List<TripAddPassengerPurchase> purchases, TripAddCustomer customer) {
        if (CollectionUtils.isEmpty(purchases) || customer == null || customer.getEmail() == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "an order needs passenger purchases and a customer email");
        }
        List<String> productIds = purchases.stream().filter(p -> p.getProducts() != null)
                .flatMap(p -> p.getProducts().stream()).collect(Collectors.toList());
        if (productIds.isEmpty()) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "no products purchased");
        }
        for (String productId : productIds) {
            if (productId == null || !products.containsKey(productId)) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown product " + productId);
            }
        }
        KeptOrder kept = new KeptOrder("TA" + SEQ.incrementAndGet(), clientReferenceId, productIds, "CF" + SEQ.incrementAndGet());
        orders.put(kept.id, kept);
        return ProviderResult.success(response(kept));
    }

    private TripAddCreateOrderResponse response(KeptOrder kept) {
        TripAddCreateOrderResponse response = new TripAddCreateOrderResponse();
        response.setId(kept.id);
        response.setStatus(kept.status);
        response.setConfirmation_code(kept.confirmationCode);
        response.setProducts(kept.productIds.stream().map(id -> products.get(id).category).distinct().map(category -> {
            TripAddOrderProduct product = new TripAddOrderProduct();
            product.setCategory(category);
            return product;
        }).collect(Collectors.toList()));
        return response;
    }
}
