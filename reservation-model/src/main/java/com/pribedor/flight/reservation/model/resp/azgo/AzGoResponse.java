/*
 * Lombok-generated data holder that pairs an integer code with a raw response string.
 */
package com.pribedor.flight.reservation.model.resp.azgo;

import lombok.Data;

@Data
public class AzGoResponse {

    private Integer code;

    private String responseStr;
}
