package com.pribedor.infra.client.airline;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the infra airline record.
@Data
@NoArgsConstructor
public class Airline implements Serializable {

    private static final long serialVersionUID = 1L;

    private String airlineName;
}
