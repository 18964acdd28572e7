package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the ancillary insurance flights of a trip.
@Data
public class FlightInformations implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FlightInformation> flightInformation;

    public static FlightInformations newInstance(List<FlightInformation> flightInformation) {
        FlightInformations flights = new FlightInformations();
        flights.setFlightInformation(flightInformation);
        return flights;
    }
}
