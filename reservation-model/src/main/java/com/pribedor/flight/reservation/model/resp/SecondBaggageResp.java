package com.pribedor.flight.reservation.model.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

@EqualsAndHashCode
@Data
public class SecondBaggageResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 航程类型
     */
    private String tripType;

    /**
     * These are primitive booleans, so a flag that is never set reads as false, not null.
     */
    private boolean outboundFlight;

    private boolean returnFlight;

}
