package com.pribedor.ancillary.model.dto.policy_issue.req;

import com.pribedor.ancillary.model.dto.common.ContactInformation;
import com.pribedor.ancillary.model.dto.common.Insured;
import com.pribedor.ancillary.model.dto.common.TravelInformation;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the ancillary insurance request of one product's policy.
@Data
public class PolicyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String productCode;
    private String currency;
    private String totalPrice;
    private List<Insured> insureds;
    private ContactInformation contactInformation;
    private TravelInformation travelInformation;

    public static PolicyRequest newInstance(String id, String productCode, String currency, String totalPrice,
                                            List<Insured> insureds, ContactInformation contactInformation,
                                            TravelInformation travelInformation) {
        PolicyRequest request = new PolicyRequest();
        request.setId(id);
        request.setProductCode(productCode);
        request.setCurrency(currency);
        request.setTotalPrice(totalPrice);
        request.setInsureds(insureds);
        request.setContactInformation(contactInformation);
        request.setTravelInformation(travelInformation);
        return request;
    }
}
