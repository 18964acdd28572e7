package com.pribedor.payment.service;

import com.pribedor.payment.PaymentResult;

// Stand-in for the payment service's order service (Dubbo).
public interface OrderService {

    PaymentResult<String> getPaymentGateWayType(String orderNo);
}
