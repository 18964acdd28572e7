package com.pribedor.ancillary.model.dto.policy_issue.req;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance parameters of an issue request.
@Data
public class RequestParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private PolicyRequests policyRequests;

    public static RequestParameters newInstance(PolicyRequests policyRequests) {
        RequestParameters parameters = new RequestParameters();
        parameters.setPolicyRequests(policyRequests);
        return parameters;
    }
}
