package com.pribedor.provider.aggregator.model.tripAdd;

import java.io.Serializable;
import lombok.Data;

@Data
public class TripAddPassenger implements Serializable {
    private String age_category;
}
