package com.pribedor.quotation.model.offer;

import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the quotation service's supplier of one part of a split offer.
@Data
public class OfferSegmentSupplier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String providerCode;
    private String sessionId;
    private String depCityCode;
    private String arrCityCode;
    private Routing routing;
}
