package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;
import lombok.Data;

@Data
public class AirHelpOKResponse implements Serializable {
    private String orderNo;
}
