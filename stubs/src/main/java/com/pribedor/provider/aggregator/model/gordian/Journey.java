package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian journey.
@Data
public class Journey implements Serializable {
    private String journeyId;
    private List<Segment> segments;
}
