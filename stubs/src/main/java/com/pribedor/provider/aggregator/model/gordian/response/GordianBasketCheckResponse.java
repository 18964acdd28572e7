package com.pribedor.provider.aggregator.model.gordian.response;

import java.io.Serializable;
import lombok.Data;

@Data
public class GordianBasketCheckResponse implements Serializable {
    private String status;
}
