package com.pribedor.ancillary.service;

import com.pribedor.ancillary.model.dto.policy_issue.req.HepStarPolicyIssueRequest;
import com.pribedor.ancillary.model.dto.policy_issue.res.HepStarPolicyIssueResponse;

// Stand-in for the ancillary insurance (HepStar) service (Dubbo).
public interface InsuranceService {

    HepStarPolicyIssueResponse purchase(HepStarPolicyIssueRequest request);
}
