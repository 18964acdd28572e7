package com.pribedor.provider.aggregator.model.gordian.request;

import com.pribedor.provider.aggregator.model.gordian.Trip;
import java.io.Serializable;
import lombok.Data;

@Data
public class GordianCallbackRequest implements Serializable {
    private String event;
    private Trip trip;
}
