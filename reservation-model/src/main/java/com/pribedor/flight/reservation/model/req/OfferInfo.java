/*
 * Holds an offer id and a solution id as a serializable value whose equals and hashCode compare
 * both fields.
 */
package com.pribedor.flight.reservation.model.req;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class OfferInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String offerId;

    private String solutionId;

    /**
     * Because this method is written by hand, Lombok generates no void setter for this field, and
     * this one returns this so setters can be chained.
     */
    public OfferInfo setOfferId(String offerId) {
        this.offerId = offerId;
        return this;
    }

    public OfferInfo setSolutionId(String solutionId) {
        this.solutionId = solutionId;
        return this;
    }
}
