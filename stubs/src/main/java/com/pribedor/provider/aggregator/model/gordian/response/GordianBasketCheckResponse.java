package com.pribedor.provider.aggregator.model.gordian.response;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian basket check answer (its status).
@Data
public class GordianBasketCheckResponse implements Serializable {
    private String status;
}
