package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

@Data
public class Baggage implements Serializable {
    private Integer freeBaggagePiece;
    private Integer freeBaggageWeight;
    private String passengerType;
}
