package com.pribedor.quotation.model.offer;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the quotation service's price policy of one passenger type.
@Data
public class OfferPricePolicyDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String passengerType;
    private BigDecimal addPrice;
    private String currency;
}
