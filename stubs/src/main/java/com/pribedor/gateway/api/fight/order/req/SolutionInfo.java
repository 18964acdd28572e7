package com.pribedor.gateway.api.fight.order.req;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the gateway's chosen solution of an order (its offer id).
@Data
public class SolutionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String offerId;
}
