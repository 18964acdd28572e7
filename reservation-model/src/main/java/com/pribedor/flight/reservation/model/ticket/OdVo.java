package com.pribedor.flight.reservation.model.ticket;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * One segment × passenger row of an order, hashed to find duplicate bookings.
 */
@Data
public class OdVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String depAirport;
    private String arrAirport;
    private String flightNo;
    private LocalDateTime depTime;
    private String firstName;
    private String lastName;
    private String gender;
    private LocalDate birthday;
}
