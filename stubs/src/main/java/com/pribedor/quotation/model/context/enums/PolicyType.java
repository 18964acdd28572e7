package com.pribedor.quotation.model.context.enums;

// Stand-in for the quotation service's price policy types.
public enum PolicyType {
    META, PAYMENT, FlightAutoAdjustPrice
}
