package com.pribedor.payment.service;

import com.pribedor.payment.PaymentResult;

// Stand-in for the payment service's order service (Dubbo).
public interface OrderService {

    PaymentResult<String> getPaymentGateWayType(String orderNo);

    /** Stands for the customer's payment of the order through a gateway, made at the payment service, outside this program. */
    void keepPayment(String orderNo, String gateWayType);
}
