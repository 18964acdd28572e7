/*
 * Bundles a request's merchant check-in and seat items with platform info, a string-keyed map of
 * Routing, the product context, and after-sale and bundle check-in markers into one message. Every
 * setter is written by hand to return this, so the message can be built in one chained expression,
 * while the getters still come from Lombok @Data.
 */
package com.pribedor.flight.reservation.domain.message;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.provider.aggregator.model.dto.PlatformInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

/**
 * @description: 值机和选座 Message
 **/
@Data
@ToString
public class CheckInAndSeatMessage extends BaseModel {
    private List<MerchantCheckinSeatItem> merchantCheckinSeatItems;
    private PlatformInfo platformInfo;
    private Map<String, Routing> supplierRouting;
    private ProductContext productContext;
    /**
     * This is kept as a String rather than a boolean, so how the after-sale marker is encoded is
     * left to the code that reads it.
     */
    private String isAfterSale;
    /**
     * This is a boxed Boolean, so it stays null until set, and a reader must check for null before
     * unboxing it.
     */
    private Boolean bundleExistCheckin;
    private String bundleExistCheckinOrderNo;

    public CheckInAndSeatMessage setMerchantCheckinSeatItems(List<MerchantCheckinSeatItem> merchantCheckinSeatItems) {
        this.merchantCheckinSeatItems = merchantCheckinSeatItems;
        return this;
    }

    public CheckInAndSeatMessage setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
        return this;
    }

    public CheckInAndSeatMessage setSupplierRouting(Map<String, Routing> supplierRouting) {
        this.supplierRouting = supplierRouting;
        return this;
    }

    public CheckInAndSeatMessage setProductContext(ProductContext productContext) {
        this.productContext = productContext;
        return this;
    }

    public CheckInAndSeatMessage setIsAfterSale(String isAfterSale) {
        this.isAfterSale = isAfterSale;
        return this;
    }

    public CheckInAndSeatMessage setBundleExistCheckin(Boolean bundleExistCheckin) {
        this.bundleExistCheckin = bundleExistCheckin;
        return this;
    }

    public CheckInAndSeatMessage setBundleExistCheckinOrderNo(String bundleExistCheckinOrderNo) {
        this.bundleExistCheckinOrderNo = bundleExistCheckinOrderNo;
        return this;
    }
}
