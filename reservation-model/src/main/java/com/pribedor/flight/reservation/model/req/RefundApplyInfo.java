/*
 * Groups an order number, one journey and a passenger list for a refund application. The setters
 * are written by hand to return this for chaining, so @Setter generates none for these fields, and
 * equals and hashCode also include the BaseModel comparison.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class RefundApplyInfo extends BaseModel {

    private String orderNo;

    private Journey journey;

    private List<Passenger> passengers;

    public RefundApplyInfo setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public RefundApplyInfo setJourney(Journey journey) {
        this.journey = journey;
        return this;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through this object.
     */
    public RefundApplyInfo setPassengers(List<Passenger> passengers) {
        this.passengers = passengers;
        return this;
    }
}
