package com.pribedor.infra.resp;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the infra airport-code lookup answer.
@Data
public class CountryCityAirportCodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cityName;
}
