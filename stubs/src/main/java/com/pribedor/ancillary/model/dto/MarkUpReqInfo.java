package com.pribedor.ancillary.model.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the ancillary service's markup request: a price of a cid in a currency.
@Data
public class MarkUpReqInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cid;
    private BigDecimal price;
    private String searchCurrency;
}
