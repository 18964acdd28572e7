package com.pribedor.ancillary.model.dto.policy_issue.res;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance issued policy.
@Data
public class Policy implements Serializable {

    private static final long serialVersionUID = 1L;

    private PolicyInformation policyInformation;

    @Data
    public static class PolicyInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private String productCode;
        private String policyNumber;
    }
}
