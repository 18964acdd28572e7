package com.pribedor.quotation.model.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the quotation service's search/verify response (its solutions).
@Data
public class SolutionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Solution> solutions;
}
