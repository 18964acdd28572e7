package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class Price implements Serializable {
    private Base base;
    private List<Markup> markups;
}
