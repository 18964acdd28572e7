package com.pribedor.provider.aggregator.model.koala;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala traveler of a quote.
@Data
public class KoalaTraveler implements Serializable {
    private String firstName;
    private String lastName;
    private String birthday;
    private String ageRange;
    private String residenceCountryCode;
}
