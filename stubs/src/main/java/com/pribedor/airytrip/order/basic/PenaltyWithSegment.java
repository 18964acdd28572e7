package com.pribedor.airytrip.order.basic;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the airytrip penalty rules of a passenger type on a journey part.
@Data
public class PenaltyWithSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String passengerType;
    private String segments;
    private List<Penalty> penalties;
}
