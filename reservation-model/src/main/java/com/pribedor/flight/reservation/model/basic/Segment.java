/*
 * Holds the data for one flight segment of a reservation: airports, carriers, times, cabin, fare
 * and penalty or baggage text. It has no logic of its own. Lombok generates its accessors, and it
 * inherits whatever BaseModel provides.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;

/**
 * With chained accessors each setter returns this, so calls can be strung together. Equals and
 * hashCode also compare the fields inherited from BaseModel.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Segment extends BaseModel {
	private String segmentRefId;
	private String segmentId;
	private String segmentVerifyId;
	private Integer routeType;
	private String aircraftCode;
	private String airlineCode;
	private String arrAirport;
	private String arrAirportName;
	private String operatingCarrier;
	private String operatingFlightNo;
	private String arrTime;
	private String cabin;
	private String cabinClass;
	private String carrier;
	/**
	 * Boolean and Integer fields may be null, so unboxing them without a check throws
	 * NullPointerException.
	 */
	private Boolean codeShare;
	private String depAirport;
	private String depAirportName;
	/**
	 * String times are stored unparsed. The LocalDateTime fields below are set separately, and
	 * nothing here keeps the two forms in sync.
	 */
	private String depTime;
	private String fareBasis;
	private String flightNumber;
	private Integer group;
	private String stopCities;
	private String depTerminal;
	private String arrTerminal;
	private String stopAirports;
	private String penaltyRefKey;
	private Boolean lcc;
	private String supplier;
	private String duration;
	private String depCityCode;
	private String depCityName;
	private String depCountryCode;
	private String arrCityCode;
	private String arrCityName;
	private String arrCountryCode;
	private String carrierName;
	private String operatingCarrierName;
	private String penaltyInfo;
	private String supplierPenaltyInfo;
	private String supplierBaggageInfo;
	private String baggageInfo;
	private String supplierPenaltyInfoKey;
	private String penaltyInfoKey;
	private String penalty24Free;
	@ApiModelProperty("起飞时间——数据库时间")
	private LocalDateTime depTimeDb;
	@ApiModelProperty("到达时间——数据库时间")
	private LocalDateTime arrTimeDb;
}
