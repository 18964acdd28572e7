// Stand-in for the TripAdd ancillary API: offers a product for any bundle, and creates, keeps and cancels orders of the products it is sent.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

/**
 * Answers TripAdd calls from memory. bundleOffers returns one fixed-price product whose id carries
 * the bundle's category. orders and createOrderV2 both go through place, which stores a COMPLETED
 * order under a new TA id, and cancelOrder turns a stored order to CANCELLED. Orders live only in
 * this instance's map, so they are gone after a restart, and orderStatus sees only them.
 */
@DubboService(version = "1.0.0")
public class TripAddServiceStub implements TripAddService {

    /**
     * Offer, order and confirmation ids all come from this one counter, so a placed order takes
     * two values in a row, for example TA101 and then CF102.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /** Orders by order id. */
    private final Map<String, KeptOrder> orders = new ConcurrentHashMap<>();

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

    /**
     * Offers one product of the bundle's category (its id upper-cased, '_' for '-': luggage-protection gives
     * LUGGAGE_PROTECTION), at net 10.00 plus fee 1.50, total 12.00 per person; the product id names the category.
     */
    @Override
    public ProviderResult<TripAddCreateBundleOfferResponse> bundleOffers(TripAddCreateBundleOfferRequest request) {
        if (CollectionUtils.isEmpty(request.getPassengers())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "an offer needs passengers");
        }
        if (request.getBundle_id() == null || request.getBundle_id().isBlank()) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "an offer needs a bundle id");
        }
        TripAddCreateBundleOfferResponse response = new TripAddCreateBundleOfferResponse();
        response.setId("OF" + SEQ.incrementAndGet());
        TripAddProduct.Pricing pricing = new TripAddProduct.Pricing();
        pricing.setNet_price("10.00");
        pricing.setFee("1.50");
        pricing.setTotal("12.00");
        TripAddProduct product = new TripAddProduct();
        product.setId(request.getBundle_id().toUpperCase(Locale.ROOT).replace('-', '_') + ":" + response.getId());
        product.setPricing(pricing);
        response.setProducts(new ArrayList<>(List.of(product)));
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
        // Every requested product id must be on the order, yet the whole order becomes CANCELLED
        // even when only some of its products are named.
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
        if (productIds.contains(null)) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "a purchase names no product");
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
        // A product id names its category before a colon (SMS:1); an id without one stands as its own category.
        response.setProducts(kept.productIds.stream().map(id -> id.split(":", 2)[0]).distinct().map(category -> {
            TripAddOrderProduct product = new TripAddOrderProduct();
            product.setCategory(category);
            return product;
        }).collect(Collectors.toList()));
        return response;
    }
}
