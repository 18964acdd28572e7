package com.pribedor.quotation.model.offer;

import com.pribedor.quotation.model.context.VerifyRequestModel;
import com.pribedor.quotation.model.context.enums.PolicyType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

// Stand-in for the quotation service's offer result of a verify.
@Data
public class OfferResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private VerifyRequestModel verifyRequestModel;
    private Map<PolicyType, List<OfferPricePolicyDetail>> offerPriceMap;
    private Boolean split;
    private OfferDetail offerDetail;
    private List<OfferSegmentSupplier> offerSegmentSupplierList;
}
