package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's AirHelp cancellation answer (the order number).
@Data
public class AirHelpOKResponse implements Serializable {
    private String orderNo;
}
