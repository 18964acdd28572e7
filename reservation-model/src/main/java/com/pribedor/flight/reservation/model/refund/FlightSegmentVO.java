/*
 * Serializable value object for a flight segment; Lombok generates accessors, equals, hashCode and
 * toString, and its setters return this so they can be chained.
 */
package com.pribedor.flight.reservation.model.refund;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * @Description 航班信息
 **/
@Accessors(chain = true)
@Data
public class FlightSegmentVO implements Serializable {
	private String depCityCode;

	private String depCityName;

	private String arrCityCode;

	private String arrCityName;

	private String depAirportCode;

	private String arrAirportCode;

	private String tripType;

	private String segmentId;

	/**
	 * Boxed Integer, so it stays null when no sequence is set.
	 */
	private Integer flightSequence;

}
