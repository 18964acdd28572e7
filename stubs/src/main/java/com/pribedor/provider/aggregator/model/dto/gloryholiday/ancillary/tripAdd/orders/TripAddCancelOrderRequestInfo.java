package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.orders;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd order cancel request.
@Data
public class TripAddCancelOrderRequestInfo implements Serializable {
    private String orderId;
    private List<String> productIds;
}
