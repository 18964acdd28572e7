/*
 * Models one item of a bundle as a mutable value object whose setters write fields directly and
 * whose getters hand them straight back. equals first checks type in both directions through
 * canEqual, then compares the fields one by one, and hashCode folds the same fields with the
 * multiplier 59, so the two stay consistent. Because every field can change after construction, a
 * bundle that is put in a HashSet or used as a HashMap key and then modified sits under a stale
 * hash and may no longer be found. toString lists the fields in declaration order.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.ServiceBundleItemTypeEnum;
import com.pribedor.ancillary.model.dto.ancillaryBundle.PackageItem;

import java.math.BigDecimal;

/**
 * One item of an ancillary bundle, with its rule details, status, and cost, sale, promotion and
 * per-item prices. Equality covers all ten fields declared here.
 */
public class AncillaryBundle extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * 增值服务明细唯一编号---套餐
     */
    private String ancillaryBundleNo;

    /**
     * 增值服务订单唯一编号---套餐
     */
    private String ancillaryBundleOrderNo;

    /**
     * 增值服务套餐子项类型
     */
    private ServiceBundleItemTypeEnum bundleCategory;

    /**
     * 套餐项唯一标识
     */
    private String bundleSpecifications;

    /**
     * 规则信息
     */
    private PackageItem ruleDetailMap;

    /**
     * 状态
     */
    private String status;

    /**
     * 成本价格
     */
    private BigDecimal costPrice;

    /**
     * 每套餐子项价格
     */
    private BigDecimal perPersonItemPrice;

    /**
     * 销售价格
     */
    private BigDecimal salePrice;

    /**
     * 促销价
     */
    private BigDecimal promotionPrice;


    /**
     * Returns the stored reference itself. equals, hashCode and toString read every field through
     * these getters rather than directly, so a subclass that overrides a getter changes what
     * equality, hashing and printing see.
     */
    public String getAncillaryBundleNo() {
        return ancillaryBundleNo;
    }


    public String getAncillaryBundleOrderNo() {
        return ancillaryBundleOrderNo;
    }


    public ServiceBundleItemTypeEnum getBundleCategory() {
        return bundleCategory;
    }


    public String getBundleSpecifications() {
        return bundleSpecifications;
    }


    /**
     * Hands out the same PackageItem object this bundle holds, not a copy, so changes a caller
     * makes through it show up here and flow into equals, hashCode and toString.
     */
    public PackageItem getRuleDetailMap() {
        return ruleDetailMap;
    }


    public String getStatus() {
        return status;
    }


    public BigDecimal getCostPrice() {
        return costPrice;
    }


    public BigDecimal getPerPersonItemPrice() {
        return perPersonItemPrice;
    }


    public BigDecimal getSalePrice() {
        return salePrice;
    }


    public BigDecimal getPromotionPrice() {
        return promotionPrice;
    }


    /**
     * Setters do no validation. Any field, prices included, may be null, and in equals a null
     * matches only another null.
     */
    public void setAncillaryBundleNo(String ancillaryBundleNo) {
        this.ancillaryBundleNo = ancillaryBundleNo;
    }


    public void setAncillaryBundleOrderNo(String ancillaryBundleOrderNo) {
        this.ancillaryBundleOrderNo = ancillaryBundleOrderNo;
    }


    public void setBundleCategory(ServiceBundleItemTypeEnum bundleCategory) {
        this.bundleCategory = bundleCategory;
    }


    public void setBundleSpecifications(String bundleSpecifications) {
        this.bundleSpecifications = bundleSpecifications;
    }


    /**
     * Stores the caller's object itself, so from here on the caller and this bundle share one
     * PackageItem.
     */
    public void setRuleDetailMap(PackageItem ruleDetailMap) {
        this.ruleDetailMap = ruleDetailMap;
    }


    public void setStatus(String status) {
        this.status = status;
    }


    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }


    public void setPerPersonItemPrice(BigDecimal perPersonItemPrice) {
        this.perPersonItemPrice = perPersonItemPrice;
    }


    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }


    public void setPromotionPrice(BigDecimal promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    @Override
    public boolean equals(Object o) {
        // Fields inherited from BaseModel take no part in equals or hashCode. BigDecimal equality
        // is scale-sensitive, so prices of 10.0 and 10.00 make two bundles unequal, although
        // compareTo would call those prices equal.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here with no separate null
        // check, and any subclass instance passes this test.
        if (!(o instanceof AncillaryBundle)) return false;
        AncillaryBundle other = (AncillaryBundle) o;
        // The reverse canEqual check lets a subclass that overrides canEqual refuse equality with
        // a plain AncillaryBundle, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        // Fields are checked in declaration order and the first mismatch returns false. A pair
        // counts as equal when both sides are null, or when this side's equals accepts the other
        // side.
        Object this$ancillaryBundleNo = this.getAncillaryBundleNo(), other$ancillaryBundleNo = other.getAncillaryBundleNo();
        if (this$ancillaryBundleNo == null ? other$ancillaryBundleNo != null : !this$ancillaryBundleNo.equals(other$ancillaryBundleNo))
            return false;
        Object this$ancillaryBundleOrderNo = this.getAncillaryBundleOrderNo(), other$ancillaryBundleOrderNo = other.getAncillaryBundleOrderNo();
        if (this$ancillaryBundleOrderNo == null ? other$ancillaryBundleOrderNo != null : !this$ancillaryBundleOrderNo.equals(other$ancillaryBundleOrderNo))
            return false;
        Object this$bundleCategory = this.getBundleCategory(), other$bundleCategory = other.getBundleCategory();
        if (this$bundleCategory == null ? other$bundleCategory != null : !this$bundleCategory.equals(other$bundleCategory))
            return false;
        Object this$bundleSpecifications = this.getBundleSpecifications(), other$bundleSpecifications = other.getBundleSpecifications();
        if (this$bundleSpecifications == null ? other$bundleSpecifications != null : !this$bundleSpecifications.equals(other$bundleSpecifications))
            return false;
        Object this$ruleDetailMap = this.getRuleDetailMap(), other$ruleDetailMap = other.getRuleDetailMap();
        // The rule details are compared through PackageItem.equals.
        if (this$ruleDetailMap == null ? other$ruleDetailMap != null : !this$ruleDetailMap.equals(other$ruleDetailMap))
            return false;
        Object this$status = this.getStatus(), other$status = other.getStatus();
        // Status is compared as exact text, so bundles whose status differs only in case or
        // surrounding spaces are unequal.
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        Object this$costPrice = this.getCostPrice(), other$costPrice = other.getCostPrice();
        if (this$costPrice == null ? other$costPrice != null : !this$costPrice.equals(other$costPrice)) return false;
        Object this$perPersonItemPrice = this.getPerPersonItemPrice(), other$perPersonItemPrice = other.getPerPersonItemPrice();
        if (this$perPersonItemPrice == null ? other$perPersonItemPrice != null : !this$perPersonItemPrice.equals(other$perPersonItemPrice))
            return false;
        Object this$salePrice = this.getSalePrice(), other$salePrice = other.getSalePrice();
        if (this$salePrice == null ? other$salePrice != null : !this$salePrice.equals(other$salePrice)) return false;
        Object this$promotionPrice = this.getPromotionPrice(), other$promotionPrice = other.getPromotionPrice();
        if (this$promotionPrice == null ? other$promotionPrice != null : !this$promotionPrice.equals(other$promotionPrice))
            return false;
        return true;
    }

    /**
     * Any AncillaryBundle, subclasses included, passes this check. A subclass that adds fields to
     * its own equals would override this to accept only its own type, so that both directions of
     * equals agree.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AncillaryBundle;
    }

    @Override
    public int hashCode() {
        // This must read the same fields as equals, so that equal bundles share a hash. Each null
        // field adds 43: a null ancillaryBundleNo gives 1*59+43 = 102 after the first step.
        final int PRIME = 59;
        int result = 1;
        Object $ancillaryBundleNo = this.getAncillaryBundleNo();
        // int multiplication wraps on overflow, so after a few fields the result can be negative.
        // Hash containers accept any int, so this needs no guard.
        result = result * PRIME + ($ancillaryBundleNo == null ? 43 : $ancillaryBundleNo.hashCode());
        Object $ancillaryBundleOrderNo = this.getAncillaryBundleOrderNo();
        result = result * PRIME + ($ancillaryBundleOrderNo == null ? 43 : $ancillaryBundleOrderNo.hashCode());
        Object $bundleCategory = this.getBundleCategory();
        result = result * PRIME + ($bundleCategory == null ? 43 : $bundleCategory.hashCode());
        Object $bundleSpecifications = this.getBundleSpecifications();
        result = result * PRIME + ($bundleSpecifications == null ? 43 : $bundleSpecifications.hashCode());
        Object $ruleDetailMap = this.getRuleDetailMap();
        result = result * PRIME + ($ruleDetailMap == null ? 43 : $ruleDetailMap.hashCode());
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        // BigDecimal.hashCode also depends on scale, so a cost of 10.0 and one of 10.00 hash
        // differently, which matches equals treating them as unequal.
        Object $costPrice = this.getCostPrice();
        result = result * PRIME + ($costPrice == null ? 43 : $costPrice.hashCode());
        Object $perPersonItemPrice = this.getPerPersonItemPrice();
        result = result * PRIME + ($perPersonItemPrice == null ? 43 : $perPersonItemPrice.hashCode());
        Object $salePrice = this.getSalePrice();
        result = result * PRIME + ($salePrice == null ? 43 : $salePrice.hashCode());
        Object $promotionPrice = this.getPromotionPrice();
        result = result * PRIME + ($promotionPrice == null ? 43 : $promotionPrice.hashCode());
        // Equal bundles always give the same value, but unequal ones can still collide, since ten
        // fields are folded into a single int.
        return result;
    }


    /**
     * Fields inherited from BaseModel are not printed, and a null field prints as the text null.
     */
    @Override
    public String toString() {
        // Prints every price and the rule details, so anything written from this string exposes
        // cost price alongside sale price.
        return "AncillaryBundle(ancillaryBundleNo=" + this.getAncillaryBundleNo() + ", ancillaryBundleOrderNo=" + this.getAncillaryBundleOrderNo() + ", bundleCategory=" + this.getBundleCategory() + ", bundleSpecifications=" + this.getBundleSpecifications() + ", ruleDetailMap=" + this.getRuleDetailMap() + ", status=" + this.getStatus() + ", costPrice=" + this.getCostPrice() + ", perPersonItemPrice=" + this.getPerPersonItemPrice() + ", salePrice=" + this.getSalePrice() + ", promotionPrice=" + this.getPromotionPrice() + ")";
    }
}
