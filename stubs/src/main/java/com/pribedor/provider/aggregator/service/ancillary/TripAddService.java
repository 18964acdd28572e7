package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.orders.TripAddCancelOrderRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.v2.offers.TripaddV2CreateOrderRequestInfo;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferRequest;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferResponse;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderResponse;
import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderResponse;

// Stand-in for the provider aggregator's TripAdd ancillary service (Dubbo).
public interface TripAddService {

    ProviderResult<TripAddCreateBundleOfferResponse> bundleOffers(TripAddCreateBundleOfferRequest request);

    ProviderResult<TripAddCreateOrderResponse> orders(TripAddCreateOrderRequest request);

    ProviderResult<TripaddV2CreateOrderResponse> createOrderV2(TripaddV2CreateOrderRequestInfo request);

    ProviderResult<TripAddCreateOrderResponse> cancelOrder(TripAddCancelOrderRequestInfo request);
}
