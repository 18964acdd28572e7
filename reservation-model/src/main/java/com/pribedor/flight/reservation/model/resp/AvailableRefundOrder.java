/*
 * Serializable result describing an order that can be refunded: its order and business numbers,
 * creation time, passengers and one journey.
 */
package com.pribedor.flight.reservation.model.resp;

import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * With chain = true, setters return this, so calls can be linked, as in setOrderNo(a).setBizNo(b).
 */
@Accessors(chain = true)
@ToString
@Data
public class AvailableRefundOrder implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String orderNo;

	private String bizNo;

	private LocalDateTime createTime;

	private List<Passenger> passengers;

	private Journey journey;
}
