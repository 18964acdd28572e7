package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

// Stand-in for the provider aggregator's AirHelp booking request (flights, passengers, coordinator, subscriptions).
@Data
@EqualsAndHashCode(callSuper = false)
public class AirHelpBookRequest extends AirHelpBaseRequest {
    private BookingPoJo booking;

    @Data
    public static class BookingPoJo implements Serializable {
        private String orderNo;
        private String insuranceOrderNo;
        private String source;
        private List<String> references;
        private List<FlightPoJo> flights;
        private List<PassengerPoJo> passengers;
        private TravelCoordinator travel_coordinator;
        private List<Subscription> subscriptions;
    }

    @Data
    public static class FlightPoJo implements Serializable {
        private String id;
        private String airline_code;
        private String flight_number;
        private String departure_airport_code;
        private String departure_timezone_id;
        private String departure_date_time;
        private String arrival_airport_code;
        private String arrival_timezone_id;
        private String arrival_date_time;
    }

    @Data
    public static class PassengerPoJo implements Serializable {
        private String id;
        private String first_name;
        private String last_name;
        private String email;
    }

    @Data
    public static class TravelCoordinator implements Serializable {
        private String first_name;
        private String last_name;
        private String residency;
        private String email;
        private String phone_number;
    }

    @Data
    public static class Subscription implements Serializable {
        private String id;
        private String plan;
        private String version;
        private String price;
        private String currency;
        private String date_of_sell;
    }
}
