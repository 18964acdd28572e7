package com.pribedor.provider.aggregator.model.justgo;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's JustGo ticket number of a passenger on a segment.
@Data
public class JustGoTicketNumberInfo implements Serializable {
    private String depAirport;
    private String arrAirport;
    private String pnr;
    private String airlineCode;
    private String ticketNumber;
}
