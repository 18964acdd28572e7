/*
 * Request body for submitting an order with its chosen offer and per-segment suppliers; Lombok
 * generates accessors, and setters can be chained.
 */
package com.pribedor.flight.reservation.model.req;

import com.alibaba.fastjson.JSONObject;
import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.quotation.model.offer.OfferDetail;
import com.pribedor.quotation.model.offer.OfferSegmentSupplier;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SubmitReq extends BaseModel {
    private String orderNo;

    private OfferDetail offerDetail;

    /**
     * Untyped fastjson map for extra values, so its keys are not checked at compile time.
     */
    private JSONObject extendInfo;

    private List<OfferSegmentSupplier> offerSegmentSupplierList;
}
