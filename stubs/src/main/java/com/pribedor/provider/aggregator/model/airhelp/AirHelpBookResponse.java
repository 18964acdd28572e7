package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's AirHelp booking answer (the booking id).
@Data
public class AirHelpBookResponse implements Serializable {
    private String id;
}
