package com.pribedor.airytrip.order;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the airytrip customized (24-hour) penalty of a passenger type.
@Data
public class PenaltiesCustomizeOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String passengerType;
    private String penaltyCategory;
    private String penaltyStatus;
    private BigDecimal penaltyFee;
}
