package com.pribedor.quotation.model.response;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the quotation service's passenger-type price of an offer.
@Data
public class Price implements Serializable {

    private static final long serialVersionUID = 1L;

    private String passengerType;
    private BigDecimal grossPrice;
    private BigDecimal grossTax;
}
