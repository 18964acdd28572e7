package com.pribedor.flight.reservation.model.gh;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Supplier callback on a baggage order: status "Success"/"1" or "Failure".
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class BaggageStatusUpdateRequest extends BaseModel {
    private String orderNumber;
    private String auxOrderNo;
    private String status;
}
