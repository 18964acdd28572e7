package com.pribedor.infra.client.airline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

// Stand-in for the infra airline search client: looks a carrier up in a small table of names (AIRLINES, public so a
// test can add one); an unknown carrier gives null.
@Component
public class AirlineSearchClient {

    public static final Map<String, String> AIRLINES = new ConcurrentHashMap<>(Map.of(
            "CA", "Air China", "MU", "China Eastern Airlines", "CZ", "China Southern Airlines", "CX", "Cathay Pacific",
            "SQ", "Singapore Airlines", "BA", "British Airways", "LH", "Lufthansa", "AF", "Air France",
            "AA", "American Airlines", "EK", "Emirates"));

    public Airline searchByAirline(String carrier, String lang) {
        String name = carrier == null ? null : AIRLINES.get(carrier.toUpperCase());
        if (name == null) {
            return null;
        }
        Airline airline = new Airline();
        airline.setAirlineName(name);
        return airline;
    }
}
