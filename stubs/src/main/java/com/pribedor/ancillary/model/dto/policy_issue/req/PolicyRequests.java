package com.pribedor.ancillary.model.dto.policy_issue.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the ancillary insurance policy requests of an issue request.
@Data
public class PolicyRequests implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PolicyRequest> policyRequest;

    public static PolicyRequests newInstance(List<PolicyRequest> policyRequest) {
        PolicyRequests requests = new PolicyRequests();
        requests.setPolicyRequest(policyRequest);
        return requests;
    }
}
