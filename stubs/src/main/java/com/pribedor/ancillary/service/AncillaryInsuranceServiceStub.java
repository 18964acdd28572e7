package com.pribedor.ancillary.service;

import com.pribedor.ancillary.model.dto.policy_issue.req.HepStarPolicyIssueRequest;
import com.pribedor.ancillary.model.dto.policy_issue.req.PolicyRequest;
import com.pribedor.ancillary.model.dto.policy_issue.res.HepStarPolicyIssueResponse;
import com.pribedor.ancillary.model.dto.policy_issue.res.Policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the ancillary insurance (HepStar) service (named apart from the provider's InsuranceService stand-in):
// issues one policy per product request under a new master policy number and keeps each issued request in ISSUED
// (master policy number to request; a test reads it). A request without an order number, without policy requests, or
// with a product request lacking a product code or insureds gets status 400 and nothing is issued.
@DubboService(version = "1.0.0")
public class AncillaryInsuranceServiceStub implements InsuranceService {

    public static final Map<String, HepStarPolicyIssueRequest> ISSUED = new ConcurrentHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong();

    @Override
    public HepStarPolicyIssueResponse purchase(HepStarPolicyIssueRequest request) {
        HepStarPolicyIssueResponse response = new HepStarPolicyIssueResponse();
        List<PolicyRequest> policyRequests = request == null || request.getRequestParameters() == null
                || request.getRequestParameters().getPolicyRequests() == null ? null
                : request.getRequestParameters().getPolicyRequests().getPolicyRequest();
        if (request == null || request.getOrderNo() == null || policyRequests == null || policyRequests.isEmpty()
                || policyRequests.stream().anyMatch(p -> p.getProductCode() == null || p.getInsureds() == null || p.getInsureds().isEmpty())) {
            response.setStatus(400);
            return response;
        }
        String masterPolicy = "HS" + request.getOrderNo() + "-" + SEQUENCE.incrementAndGet();
        List<Policy> policies = new ArrayList<>();
        for (int i = 0; i < policyRequests.size(); i++) {
            Policy.PolicyInformation information = new Policy.PolicyInformation();
            information.setProductCode(policyRequests.get(i).getProductCode());
            information.setPolicyNumber(masterPolicy + "-" + (i + 1));
            Policy policy = new Policy();
            policy.setPolicyInformation(information);
            policies.add(policy);
        }
        HepStarPolicyIssueResponse.PoliciesInformation policiesInformation = new HepStarPolicyIssueResponse.PoliciesInformation();
        policiesInformation.setMasterPolicy(masterPolicy);
        HepStarPolicyIssueResponse.Policies issued = new HepStarPolicyIssueResponse.Policies();
        issued.setPolicy(policies);
        HepStarPolicyIssueResponse.ResponseParameters parameters = new HepStarPolicyIssueResponse.ResponseParameters();
        parameters.setPoliciesInformation(policiesInformation);
        parameters.setPolicies(issued);
        response.setStatus(200);
        response.setResponseParameters(parameters);
        ISSUED.put(masterPolicy, request);
        return response;
    }
}
