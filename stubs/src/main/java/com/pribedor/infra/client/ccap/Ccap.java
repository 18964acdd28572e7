package com.pribedor.infra.client.ccap;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the infra country/city/airport record.
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ccap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String airportCode;
    private String airportName;
    private String cityCode;
    private String cityName;
    private String countryCode;
    private String timeZone;
}
