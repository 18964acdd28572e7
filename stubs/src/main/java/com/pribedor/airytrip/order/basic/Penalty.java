package com.pribedor.airytrip.order.basic;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the airytrip displayed penalty rule.
@Data
public class Penalty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleType;
    private Integer penaltyType;
    private String allPenaltyStatus;
    private String allNoshowStatus;
    private Integer allUnusedNoShowTime;
    private String allUnusedBeforeDeparture;
    private String allUnusedAfterDeparture;
    private String partialPenaltyStatus;
    private String partialNoshowStatus;
    private Integer partialNoShowTime;
    private String partialBeforeDeparture;
    private String partialAfterDeparture;
}
