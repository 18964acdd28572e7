package com.pribedor.manager.model.policy.dynamicblocksale;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the manager service's free baggage of a block-sale segment.
@Data
public class BlockSaleBaggage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer freeBaggagePiece;
    private Integer freeBaggageWeight;
    private String passengerType;
}
