package com.pribedor.infra.client.ccap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

// Stand-in for the infra airport search client: looks airports up in a small table (AIRPORTS, keyed by airport code,
// public so a test can add one). The language is not used: names are English.
@Component
public class CcapSearchClient {

    public static final Map<String, Ccap> AIRPORTS = new ConcurrentHashMap<>();

    static {
        for (Ccap c : List.of(
                new Ccap("PEK", "Beijing Capital International Airport", "BJS", "Beijing", "CN", "Asia/Shanghai"),
                new Ccap("PKX", "Beijing Daxing International Airport", "BJS", "Beijing", "CN", "Asia/Shanghai"),
                new Ccap("PVG", "Shanghai Pudong International Airport", "SHA", "Shanghai", "CN", "Asia/Shanghai"),
                new Ccap("SHA", "Shanghai Hongqiao International Airport", "SHA", "Shanghai", "CN", "Asia/Shanghai"),
                new Ccap("CAN", "Guangzhou Baiyun International Airport", "CAN", "Guangzhou", "CN", "Asia/Shanghai"),
                new Ccap("HKG", "Hong Kong International Airport", "HKG", "Hong Kong", "HK", "Asia/Hong_Kong"),
                new Ccap("TPE", "Taiwan Taoyuan International Airport", "TPE", "Taipei", "TW", "Asia/Taipei"),
                new Ccap("NRT", "Narita International Airport", "TYO", "Tokyo", "JP", "Asia/Tokyo"),
                new Ccap("ICN", "Incheon International Airport", "SEL", "Seoul", "KR", "Asia/Seoul"),
                new Ccap("SIN", "Singapore Changi Airport", "SIN", "Singapore", "SG", "Asia/Singapore"),
                new Ccap("KUL", "Kuala Lumpur International Airport", "KUL", "Kuala Lumpur", "MY", "Asia/Kuala_Lumpur"),
                new Ccap("BKK", "Suvarnabhumi Airport", "BKK", "Bangkok", "TH", "Asia/Bangkok"),
                new Ccap("DXB", "Dubai International Airport", "DXB", "Dubai", "AE", "Asia/Dubai"),
                new Ccap("LHR", "London Heathrow Airport", "LON", "London", "GB", "Europe/London"),
                new Ccap("CDG", "Paris Charles de Gaulle Airport", "PAR", "Paris", "FR", "Europe/Paris"),
                new Ccap("FRA", "Frankfurt Airport", "FRA", "Frankfurt", "DE", "Europe/Berlin"),
                new Ccap("AMS", "Amsterdam Airport Schiphol", "AMS", "Amsterdam", "NL", "Europe/Amsterdam"),
                new Ccap("OSL", "Oslo Airport Gardermoen", "OSL", "Oslo", "NO", "Europe/Oslo"),
                new Ccap("JFK", "John F. Kennedy International Airport", "NYC", "New York", "US", "America/New_York"),
                new Ccap("LAX", "Los Angeles International Airport", "LAX", "Los Angeles", "US", "America/Los_Angeles"),
                new Ccap("SYD", "Sydney Kingsford Smith Airport", "SYD", "Sydney", "AU", "Australia/Sydney"))) {
            AIRPORTS.put(c.getAirportCode(), c);
        }
    }

    /** Airports whose airport code or city code equals the keyword (ignoring case). */
    public List<Ccap> searchResult(String keyword, String lang) {
        if (keyword == null) {
            return List.of();
        }
        return AIRPORTS.values().stream()
                .filter(c -> keyword.equalsIgnoreCase(c.getAirportCode()) || keyword.equalsIgnoreCase(c.getCityCode()))
                .collect(Collectors.toList());
    }

    /** The airport of this code; a code it does not know fails, as its callers expect. */
    public Ccap searchByAirport(String airportCode, String lang) {
        Ccap ccap = airportCode == null ? null : AIRPORTS.get(airportCode.toUpperCase());
        if (ccap == null) {
            throw new IllegalArgumentException("unknown airport " + airportCode);
        }
        return ccap;
    }
}
