package com.pribedor.provider.aggregator.model.tripAdd.bundleOffers;

import com.pribedor.provider.aggregator.model.tripAdd.TripAddProduct;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd bundle offer: its id and products.
@Data
public class TripAddCreateBundleOfferResponse implements Serializable {
    private String id;
    private List<TripAddProduct> products;
}
