package com.pribedor.ancillary.model.dto.policy_issue.res;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the ancillary insurance (HepStar) policy issue response: HTTP-like status and the issued policies.
@Data
public class HepStarPolicyIssueResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private ResponseParameters responseParameters;

    @Data
    public static class ResponseParameters implements Serializable {

        private static final long serialVersionUID = 1L;

        private PoliciesInformation policiesInformation;
        private Policies policies;
    }

    @Data
    public static class PoliciesInformation implements Serializable {

        private static final long serialVersionUID = 1L;

        private String masterPolicy;
    }

    @Data
    public static class Policies implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<Policy> policy;
    }
}
