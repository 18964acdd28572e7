package com.pribedor.quotation.model.offer;

import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the quotation service's offer detail (supplier routing of the chosen offer).
@Data
public class OfferDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tripType;
    private String providerCode;
    private String sessionId;
    private Routing routing;
}
