/*
 * Holds one offer's baggage, change and cancellation details as text fields, plus a list of
 * OfferPrice entries, all written and read through bean-style accessors. The equals, hashCode and
 * toString methods are all built from the same ten fields, read through the getters in declaration
 * order. Two instances therefore match only when every field matches, and adding a field means
 * updating all three methods together. The price list is held by reference, so its entries take
 * part in this object's equality, hashing and printed form.
 */
package com.pribedor.flight.reservation.model.req.buriedpoint;

import com.gloryfares.framework.core.runtime.BaseModel;

import java.util.List;

/**
 * Overrides equals and hashCode without calling the BaseModel versions, so only the fields
 * declared in this class decide equality.
 */
public class OfferDetail extends BaseModel {

    /**
     * Every flag, amount and type field below is a String. Penalty amounts are carried as text,
     * and the is-have flags are compared by exact, case-sensitive string equality rather than as
     * booleans. Null is accepted for each of them.
     */
    private String offerType;
    //是否有托运行李
    private String isHaveBaggage;
    //行李额度
    private String baggageSpecification;
    //是否有改签费用
    private String isHaveChangePenlity;
    //改签费用
    private String changePenlity;
    //改签费用类型
    private String changePenlityType;
    //是否有退票费用
    private String isHaveCancellationPenlity;
    //退票费用
    private String cancellationPenlity;
    //退票费用类型
    private String cancellationPenlityType;

    //价格列表
    private List<OfferPrice> offerPrice;

    public String getOfferType() {
        return offerType;
    }

    public String getIsHaveBaggage() {
        return isHaveBaggage;
    }

    public String getBaggageSpecification() {
        return baggageSpecification;
    }

    public String getIsHaveChangePenlity() {
        return isHaveChangePenlity;
    }

    public String getChangePenlity() {
        return changePenlity;
    }

    public String getChangePenlityType() {
        return changePenlityType;
    }

    public String getIsHaveCancellationPenlity() {
        return isHaveCancellationPenlity;
    }

    public String getCancellationPenlity() {
        return cancellationPenlity;
    }

    public String getCancellationPenlityType() {
        return cancellationPenlityType;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this object's equality and hash code.
     */
    public List<OfferPrice> getOfferPrice() {
        return offerPrice;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    public void setIsHaveBaggage(String isHaveBaggage) {
        this.isHaveBaggage = isHaveBaggage;
    }

    public void setBaggageSpecification(String baggageSpecification) {
        this.baggageSpecification = baggageSpecification;
    }

    public void setIsHaveChangePenlity(String isHaveChangePenlity) {
        this.isHaveChangePenlity = isHaveChangePenlity;
    }

    public void setChangePenlity(String changePenlity) {
        this.changePenlity = changePenlity;
    }

    public void setChangePenlityType(String changePenlityType) {
        this.changePenlityType = changePenlityType;
    }

    public void setIsHaveCancellationPenlity(String isHaveCancellationPenlity) {
        this.isHaveCancellationPenlity = isHaveCancellationPenlity;
    }

    public void setCancellationPenlity(String cancellationPenlity) {
        this.cancellationPenlity = cancellationPenlity;
    }

    public void setCancellationPenlityType(String cancellationPenlityType) {
        this.cancellationPenlityType = cancellationPenlityType;
    }

    /**
     * Keeps the caller's list reference without copying it. A null list is accepted and is hashed
     * as 43.
     */
    public void setOfferPrice(List<OfferPrice> offerPrice) {
        this.offerPrice = offerPrice;
    }

    /**
     * Checks identity first, then type, then the other object's canEqual, and then compares fields
     * one by one, returning false at the first mismatch.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OfferDetail)) return false;
        final OfferDetail other = (OfferDetail) o;
        // Asking the other side's canEqual keeps equals symmetric when a subclass narrows
        // canEqual, so a plain OfferDetail and such a subclass are unequal from both directions.
        if (!other.canEqual(this)) return false;
        final Object this$offerType = this.getOfferType();
        final Object other$offerType = other.getOfferType();
        // Null-safe comparison that every field check repeats: two nulls count as equal, while a
        // null and a non-null value do not.
        if (this$offerType == null ? other$offerType != null : !this$offerType.equals(other$offerType)) return false;
        final Object this$isHaveBaggage = this.getIsHaveBaggage();
        final Object other$isHaveBaggage = other.getIsHaveBaggage();
        if (this$isHaveBaggage == null ? other$isHaveBaggage != null : !this$isHaveBaggage.equals(other$isHaveBaggage))
            return false;
        final Object this$baggageSpecification = this.getBaggageSpecification();
        final Object other$baggageSpecification = other.getBaggageSpecification();
        if (this$baggageSpecification == null ? other$baggageSpecification != null : !this$baggageSpecification.equals(other$baggageSpecification))
            return false;
        final Object this$isHaveChangePenlity = this.getIsHaveChangePenlity();
        final Object other$isHaveChangePenlity = other.getIsHaveChangePenlity();
        if (this$isHaveChangePenlity == null ? other$isHaveChangePenlity != null : !this$isHaveChangePenlity.equals(other$isHaveChangePenlity))
            return false;
        final Object this$changePenlity = this.getChangePenlity();
        final Object other$changePenlity = other.getChangePenlity();
        if (this$changePenlity == null ? other$changePenlity != null : !this$changePenlity.equals(other$changePenlity))
            return false;
        final Object this$changePenlityType = this.getChangePenlityType();
        final Object other$changePenlityType = other.getChangePenlityType();
        if (this$changePenlityType == null ? other$changePenlityType != null : !this$changePenlityType.equals(other$changePenlityType))
            return false;
        final Object this$isHaveCancellationPenlity = this.getIsHaveCancellationPenlity();
        final Object other$isHaveCancellationPenlity = other.getIsHaveCancellationPenlity();
        if (this$isHaveCancellationPenlity == null ? other$isHaveCancellationPenlity != null : !this$isHaveCancellationPenlity.equals(other$isHaveCancellationPenlity))
            return false;
        final Object this$cancellationPenlity = this.getCancellationPenlity();
        final Object other$cancellationPenlity = other.getCancellationPenlity();
        if (this$cancellationPenlity == null ? other$cancellationPenlity != null : !this$cancellationPenlity.equals(other$cancellationPenlity))
            return false;
        final Object this$cancellationPenlityType = this.getCancellationPenlityType();
        final Object other$cancellationPenlityType = other.getCancellationPenlityType();
        if (this$cancellationPenlityType == null ? other$cancellationPenlityType != null : !this$cancellationPenlityType.equals(other$cancellationPenlityType))
            return false;
        final Object this$offerPrice = this.getOfferPrice();
        final Object other$offerPrice = other.getOfferPrice();
        // List equality is element-wise and order-sensitive, relying on OfferPrice.equals for each
        // entry. The same prices listed in a different order make two details unequal, and an
        // empty list does not equal a null one.
        if (this$offerPrice == null ? other$offerPrice != null : !this$offerPrice.equals(other$offerPrice))
            return false;
        return true;
    }

    /**
     * Accepts any OfferDetail, subclasses included. A subclass that adds fields should override
     * this so that equals stays symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OfferDetail;
    }

    /**
     * Folds the fields in the same order as equals: result starts at 1, and each step multiplies
     * by 59 and adds the field's hash, using 43 for null. With every field null, the first two
     * steps give 1*59+43=102 and then 102*59+43=6061. Overflow wraps around as in all Java int
     * arithmetic.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $offerType = this.getOfferType();
        result = result * PRIME + ($offerType == null ? 43 : $offerType.hashCode());
        final Object $isHaveBaggage = this.getIsHaveBaggage();
        result = result * PRIME + ($isHaveBaggage == null ? 43 : $isHaveBaggage.hashCode());
        final Object $baggageSpecification = this.getBaggageSpecification();
        result = result * PRIME + ($baggageSpecification == null ? 43 : $baggageSpecification.hashCode());
        final Object $isHaveChangePenlity = this.getIsHaveChangePenlity();
        result = result * PRIME + ($isHaveChangePenlity == null ? 43 : $isHaveChangePenlity.hashCode());
        final Object $changePenlity = this.getChangePenlity();
        result = result * PRIME + ($changePenlity == null ? 43 : $changePenlity.hashCode());
        final Object $changePenlityType = this.getChangePenlityType();
        result = result * PRIME + ($changePenlityType == null ? 43 : $changePenlityType.hashCode());
        final Object $isHaveCancellationPenlity = this.getIsHaveCancellationPenlity();
        result = result * PRIME + ($isHaveCancellationPenlity == null ? 43 : $isHaveCancellationPenlity.hashCode());
        final Object $cancellationPenlity = this.getCancellationPenlity();
        result = result * PRIME + ($cancellationPenlity == null ? 43 : $cancellationPenlity.hashCode());
        final Object $cancellationPenlityType = this.getCancellationPenlityType();
        result = result * PRIME + ($cancellationPenlityType == null ? 43 : $cancellationPenlityType.hashCode());
        final Object $offerPrice = this.getOfferPrice();
        // The list hash is computed from each OfferPrice's hashCode, so changing any nested price
        // after this object is stored in a hash-based collection leaves it under a stale hash.
        result = result * PRIME + ($offerPrice == null ? 43 : $offerPrice.hashCode());
        return result;
    }

    /**
     * Null fields print as the text null. The price list prints through its own toString, which
     * nests each OfferPrice's toString output inside this string.
     */
    public String toString() {
        return "OfferDetail(offerType=" + this.getOfferType() + ", isHaveBaggage=" + this.getIsHaveBaggage() + ", baggageSpecification=" + this.getBaggageSpecification() + ", isHaveChangePenlity=" + this.getIsHaveChangePenlity() + ", changePenlity=" + this.getChangePenlity() + ", changePenlityType=" + this.getChangePenlityType() + ", isHaveCancellationPenlity=" + this.getIsHaveCancellationPenlity() + ", cancellationPenlity=" + this.getCancellationPenlity() + ", cancellationPenlityType=" + this.getCancellationPenlityType() + ", offerPrice=" + this.getOfferPrice() + ")";
    }
}
