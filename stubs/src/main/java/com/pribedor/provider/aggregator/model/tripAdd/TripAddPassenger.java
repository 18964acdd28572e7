package com.pribedor.provider.aggregator.model.tripAdd;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's TripAdd passenger of a bundle offer request (its age category).
@Data
public class TripAddPassenger implements Serializable {
    private String age_category;
}
