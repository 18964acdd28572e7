package com.pribedor.payment.service;

import com.pribedor.payment.PaymentResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the payment service's order service: answers the gateway an order was paid through from the payments
// kept by keepPayment (a caller records them over Dubbo). Unknown order: failure.
@DubboService(version = "1.0.0")
public class OrderServiceStub implements OrderService {

    private static final Map<String, String> GATEWAY_BY_ORDER = new ConcurrentHashMap<>();

    @Override
    public PaymentResult<String> getPaymentGateWayType(String orderNo) {
        String gateway = orderNo == null ? null : GATEWAY_BY_ORDER.get(orderNo);
        return PaymentResult.of(gateway != null, gateway);
    }

    @Override
    public void keepPayment(String orderNo, String gateWayType) {
        GATEWAY_BY_ORDER.put(orderNo, gateWayType);
    }
}
