package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's free baggage of a segment for a passenger type.
@Data
public class Baggage implements Serializable {
    private Integer freeBaggagePiece;
    private Integer freeBaggageWeight;
    private String passengerType;
}
