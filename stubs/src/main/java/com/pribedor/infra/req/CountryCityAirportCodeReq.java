package com.pribedor.infra.req;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the infra airport-code lookup request.
@Data
public class CountryCityAirportCodeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String airportCode;
    private String lang;
}
