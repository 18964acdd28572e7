/*
 * Holds a seat's row and column as two strings, created through the Lombok-generated builder.
 */
package com.pribedor.flight.reservation.model.req.three;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class SeatRowColumnInfo implements Serializable {

    private String seatRow;

    private String seatColumn;

}
