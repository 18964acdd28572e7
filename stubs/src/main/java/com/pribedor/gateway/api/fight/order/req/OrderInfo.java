package com.pribedor.gateway.api.fight.order.req;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the gateway's order information sent with a re-priced order.
@Data
public class OrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private SolutionInfo solutionInfo;
    private String verifyRefTraceId;
}
