package com.pribedor.quotation.model.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the quotation service's offer of a solution.
@Data
public class Offer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String offerId;
    private List<Price> prices;
}
