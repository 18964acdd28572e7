package com.pribedor.payment.enums;

// Stand-in for the payment service's product types of a paid order.
public enum ProductType {
    BAGGAGEORDER, CHECKINSEATORDER, INSURANCEORDER, SERVICEORDER
}
