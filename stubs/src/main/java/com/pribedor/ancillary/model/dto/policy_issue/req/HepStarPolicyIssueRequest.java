package com.pribedor.ancillary.model.dto.policy_issue.req;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance (HepStar) policy issue request of an order.
@Data
public class HepStarPolicyIssueRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
    private String brand;
    private String locale;
    private String currency;
    private String requestId;
    private RequestParameters requestParameters;

    public static HepStarPolicyIssueRequest newInstance(String orderNo, String brand, String locale, String currency,
                                                        String requestId, RequestParameters requestParameters) {
        HepStarPolicyIssueRequest request = new HepStarPolicyIssueRequest();
        request.setOrderNo(orderNo);
        request.setBrand(brand);
        request.setLocale(locale);
        request.setCurrency(currency);
        request.setRequestId(requestId);
        request.setRequestParameters(requestParameters);
        return request;
    }
}
