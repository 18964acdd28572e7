/*
 * Holds one price breakdown, tagged by passenger type, as gross and non-gross BigDecimal amounts
 * plus a list of special-rule strings; OfferDetail carries these in its price list. Fields are
 * written and read through bean-style accessors. The equals, hashCode and toString methods walk
 * the same eight fields through the getters in declaration order. No amount is checked against
 * another when set, so totals and their parts are kept exactly as given.
 */
package com.pribedor.flight.reservation.model.req.buriedpoint;

import com.gloryfares.framework.core.runtime.BaseModel;

import java.math.BigDecimal;
import java.util.List;

/**
 * Overrides equals and hashCode without consulting BaseModel, so only the eight fields declared
 * here decide equality.
 */
public class OfferPrice extends BaseModel {

    //乘客类型
    private String passengerType;

    /**
     * None of the amounts is derived from the others. Each total is stored as set, and the class
     * never adds price and tax together or checks that they agree.
     */
    private BigDecimal grossTotalPrice;

    private BigDecimal grossPrice;
    //税费
    private BigDecimal grossTax;

    private BigDecimal totalPrice;

    private BigDecimal price;
    //税费
    private BigDecimal tax;
    //价格特殊规则说明
    private List<String> priceSpecialRules;

    public String getPassengerType() {
        return passengerType;
    }

    public BigDecimal getGrossTotalPrice() {
        return grossTotalPrice;
    }

    public BigDecimal getGrossPrice() {
        return grossPrice;
    }

    public BigDecimal getGrossTax() {
        return grossTax;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public List<String> getPriceSpecialRules() {
        return priceSpecialRules;
    }

    public void setPassengerType(String passengerType) {
        this.passengerType = passengerType;
    }

    public void setGrossTotalPrice(BigDecimal grossTotalPrice) {
        this.grossTotalPrice = grossTotalPrice;
    }

    public void setGrossPrice(BigDecimal grossPrice) {
        this.grossPrice = grossPrice;
    }

    public void setGrossTax(BigDecimal grossTax) {
        this.grossTax = grossTax;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /**
     * Stores the list reference as passed, so later edits to that list change this price's
     * equality and hash code.
     */
    public void setPriceSpecialRules(List<String> priceSpecialRules) {
        this.priceSpecialRules = priceSpecialRules;
    }

    /**
     * Because BigDecimal.equals also compares scale, amounts of 100.0 and 100.00 make two prices
     * unequal even though compareTo treats them as the same value. Any change to compare by value
     * must be matched in hashCode.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OfferPrice)) return false;
        final OfferPrice other = (OfferPrice) o;
        // Uses the other object's canEqual so that equality stays symmetric if a subclass narrows
        // it.
        if (!other.canEqual(this)) return false;
        final Object this$passengerType = this.getPassengerType();
        final Object other$passengerType = other.getPassengerType();
        if (this$passengerType == null ? other$passengerType != null : !this$passengerType.equals(other$passengerType))
            return false;
        final Object this$grossTotalPrice = this.getGrossTotalPrice();
        final Object other$grossTotalPrice = other.getGrossTotalPrice();
        if (this$grossTotalPrice == null ? other$grossTotalPrice != null : !this$grossTotalPrice.equals(other$grossTotalPrice))
            return false;
        final Object this$grossPrice = this.getGrossPrice();
        final Object other$grossPrice = other.getGrossPrice();
        if (this$grossPrice == null ? other$grossPrice != null : !this$grossPrice.equals(other$grossPrice))
            return false;
        final Object this$grossTax = this.getGrossTax();
        final Object other$grossTax = other.getGrossTax();
        if (this$grossTax == null ? other$grossTax != null : !this$grossTax.equals(other$grossTax)) return false;
        final Object this$totalPrice = this.getTotalPrice();
        final Object other$totalPrice = other.getTotalPrice();
        if (this$totalPrice == null ? other$totalPrice != null : !this$totalPrice.equals(other$totalPrice))
            return false;
        final Object this$price = this.getPrice();
        final Object other$price = other.getPrice();
        if (this$price == null ? other$price != null : !this$price.equals(other$price)) return false;
        final Object this$tax = this.getTax();
        final Object other$tax = other.getTax();
        if (this$tax == null ? other$tax != null : !this$tax.equals(other$tax)) return false;
        final Object this$priceSpecialRules = this.getPriceSpecialRules();
        final Object other$priceSpecialRules = other.getPriceSpecialRules();
        // The rules list is compared element by element in order. A null list equals only another
        // null list, never an empty one.
        if (this$priceSpecialRules == null ? other$priceSpecialRules != null : !this$priceSpecialRules.equals(other$priceSpecialRules))
            return false;
        return true;
    }

    /**
     * Accepts any OfferPrice, subclasses included. A subclass with extra fields should override
     * this.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OfferPrice;
    }

    /**
     * Uses the same 59 multiplier and 43 null marker as OfferDetail. BigDecimal.hashCode also
     * depends on scale, so it agrees with equals: 100.0 and 100.00 can hash differently and are
     * also unequal.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $passengerType = this.getPassengerType();
        result = result * PRIME + ($passengerType == null ? 43 : $passengerType.hashCode());
        final Object $grossTotalPrice = this.getGrossTotalPrice();
        result = result * PRIME + ($grossTotalPrice == null ? 43 : $grossTotalPrice.hashCode());
        final Object $grossPrice = this.getGrossPrice();
        result = result * PRIME + ($grossPrice == null ? 43 : $grossPrice.hashCode());
        final Object $grossTax = this.getGrossTax();
        result = result * PRIME + ($grossTax == null ? 43 : $grossTax.hashCode());
        final Object $totalPrice = this.getTotalPrice();
        result = result * PRIME + ($totalPrice == null ? 43 : $totalPrice.hashCode());
        final Object $price = this.getPrice();
        result = result * PRIME + ($price == null ? 43 : $price.hashCode());
        final Object $tax = this.getTax();
        result = result * PRIME + ($tax == null ? 43 : $tax.hashCode());
        final Object $priceSpecialRules = this.getPriceSpecialRules();
        result = result * PRIME + ($priceSpecialRules == null ? 43 : $priceSpecialRules.hashCode());
        return result;
    }

    public String toString() {
        // Amounts print through BigDecimal.toString, which can use exponent notation such as 1E+3
        // for some scales. Null fields print as the text null.
        return "OfferPrice(passengerType=" + this.getPassengerType() + ", grossTotalPrice=" + this.getGrossTotalPrice() + ", grossPrice=" + this.getGrossPrice() + ", grossTax=" + this.getGrossTax() + ", totalPrice=" + this.getTotalPrice() + ", price=" + this.getPrice() + ", tax=" + this.getTax() + ", priceSpecialRules=" + this.getPriceSpecialRules() + ")";
    }
}
