package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class Journey implements Serializable {
    private String journeyId;
    private List<Segment> segments;
}
