package com.pribedor.provider.aggregator.model.gordian.request;

import com.pribedor.provider.aggregator.model.gordian.Trip;
import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian callback: the event and its trip.
@Data
public class GordianCallbackRequest implements Serializable {
    private String event;
    private Trip trip;
}
