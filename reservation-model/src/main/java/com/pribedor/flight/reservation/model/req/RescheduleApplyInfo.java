/*
 * Groups an order number, a passenger list and two journeys, oldJourney and newJourney, for a
 * reschedule application. Each setter is written by hand and returns this, so @Setter generates
 * none. equals and hashCode also include the BaseModel comparison.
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
public class RescheduleApplyInfo extends BaseModel {

    private String orderNo;
    private Journey oldJourney;
    private List<Passenger> passengers;
    private Journey newJourney;

    public RescheduleApplyInfo setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public RescheduleApplyInfo setOldJourney(Journey oldJourney) {
        this.oldJourney = oldJourney;
        return this;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public RescheduleApplyInfo setPassengers(List<Passenger> passengers) {
        this.passengers = passengers;
        return this;
    }

    /**
     * Chaining lets a request be built in one expression, for example new
     * RescheduleApplyInfo().setOrderNo(no).setOldJourney(a).setNewJourney(b).
     */
    public RescheduleApplyInfo setNewJourney(Journey newJourney) {
        this.newJourney = newJourney;
        return this;
    }
}
