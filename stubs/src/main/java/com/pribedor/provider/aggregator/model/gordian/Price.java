package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian price: base and markups.
@Data
public class Price implements Serializable {
    private Base base;
    private List<Markup> markups;
}
