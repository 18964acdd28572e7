package com.pribedor.provider.aggregator.model.gordian;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Gordian segment.
@Data
public class Segment implements Serializable {
    private String segmentId;
}
