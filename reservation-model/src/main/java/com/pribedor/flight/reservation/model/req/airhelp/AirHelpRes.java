/*
 * Holds an int code, which defaults to zero, plus order and insurance order numbers.
 */
package com.pribedor.flight.reservation.model.req.airhelp;

import lombok.Data;

@Data
public class AirHelpRes {
    private int code;
    private String orderNo;
    private String insuranceOrderNo;
}
