package com.pribedor.airytrip.order;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the airytrip penalty rule of a passenger type (as stored with a segment).
@Data
public class Penaltys implements Serializable {

    private static final long serialVersionUID = 1L;

    private String passengerType;
    private String penaltyCategory;
    private Integer penaltyType;
    private Integer ruleType;
    private String penaltyStatus;
    private BigDecimal penaltyFee;
    private String noshowStatus;
    private BigDecimal noshowFee;
    private Integer noshowTime;
    private String currency;
}
