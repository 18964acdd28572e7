package com.pribedor.quotation.model.context;

import com.pribedor.quotation.model.response.SolutionResponse;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the quotation service's verify context: the response without policies and the verified one.
@Data
public class VerifyRequestModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private SolutionResponse noPolicyResponse;
    private SolutionResponse verifyResponse;
}
