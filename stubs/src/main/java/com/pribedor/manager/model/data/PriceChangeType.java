package com.pribedor.manager.model.data;

// Stand-in for the manager service's price change kinds.
public enum PriceChangeType {
    ORDER_CHANGE
}
