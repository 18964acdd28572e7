package com.pribedor.quotation.model.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the quotation service's solution.
@Data
public class Solution implements Serializable {

    private static final long serialVersionUID = 1L;

    private String solutionId;
    private List<Offer> offers;
}
