package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance flight (segment) of a trip.
@Data
public class FlightInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String carrier;
    private String bookingReference;
    private String flightNumber;
    private String departureDateTime;
    private String arrivalDateTime;
    private String originCity;
    private String destinationCity;
    private String destinationCountry;

    public static FlightInformation newInstance(String id, String carrier, String bookingReference, String flightNumber,
                                                String departureDateTime, String arrivalDateTime, String originCity,
                                                String destinationCity, String destinationCountry) {
        FlightInformation flight = new FlightInformation();
        flight.setId(id);
        flight.setCarrier(carrier);
        flight.setBookingReference(bookingReference);
        flight.setFlightNumber(flightNumber);
        flight.setDepartureDateTime(departureDateTime);
        flight.setArrivalDateTime(arrivalDateTime);
        flight.setOriginCity(originCity);
        flight.setDestinationCity(destinationCity);
        flight.setDestinationCountry(destinationCountry);
        return flight;
    }
}
