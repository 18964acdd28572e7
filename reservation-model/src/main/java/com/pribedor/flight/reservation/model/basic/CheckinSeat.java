/*
 * Mutable check-in seat record tied to a segment, flight and passenger, with seat types, rule
 * details, a status, three BigDecimal prices and a seat-map position; Lombok generates accessors
 * and toString.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.Map;

@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class CheckinSeat extends BaseModel {
    private String checkinNo;
    private String checkinSeatOrderNo;
    private String segmentNo;
    private String flightNo;
    private String passengerNo;
    private String checkinSeatType;
    private String seatType;
    private Map<String, String> ruleDetailMap;
    private String status;
    private BigDecimal costPrice;
    private BigDecimal salePrice;
    private BigDecimal promotionPrice;
    private String seatMapRow;
    private String seatMapColumn;

}
