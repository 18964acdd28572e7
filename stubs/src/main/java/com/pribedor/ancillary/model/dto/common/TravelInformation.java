package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance travel data: of a trip (dates, places, booking value, flights) or, on an
// insured person, the value of that person's travel item.
@Data
public class TravelInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String startDate;
    private String endDate;
    private String departureCity;
    private String destinationCountry;
    private String totalBookingValue;
    private FlightInformations flightInformations;
    private String travelItemValue;
    private String currency;

    public static TravelInformation newInstance(String startDate, String endDate, String departureCity,
                                                String destinationCountry, String totalBookingValue,
                                                FlightInformations flightInformations) {
        TravelInformation travel = new TravelInformation();
        travel.setStartDate(startDate);
        travel.setEndDate(endDate);
        travel.setDepartureCity(departureCity);
        travel.setDestinationCountry(destinationCountry);
        travel.setTotalBookingValue(totalBookingValue);
        travel.setFlightInformations(flightInformations);
        return travel;
    }
}
