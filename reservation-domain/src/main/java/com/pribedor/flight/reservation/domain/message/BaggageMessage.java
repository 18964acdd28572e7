/*
 * Carries a list of merchant baggage items, a product context and a follow-order flag as one
 * message. Each setter assigns its field and returns this, so a sender can fill the message in one
 * chained expression.
 */
package com.pribedor.flight.reservation.domain.message;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * @description: 行李额 Message
 **/
@Data
@ToString
public class BaggageMessage extends BaseModel {
    private List<MerchantBaggageItem> merchantBaggageItems;
    private ProductContext productContext;
    private boolean followOrder;

    public BaggageMessage setMerchantBaggageItems(List<MerchantBaggageItem> merchantBaggageItems) {
        this.merchantBaggageItems = merchantBaggageItems;
        return this;
    }

    public BaggageMessage setProductContext(ProductContext productContext) {
        this.productContext = productContext;
        return this;
    }

    public BaggageMessage setFollowOrder(boolean followOrder) {
        this.followOrder = followOrder;
        return this;
    }
}
