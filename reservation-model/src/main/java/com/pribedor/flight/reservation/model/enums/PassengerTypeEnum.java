/*
 * Three plain passenger-type constants, with no codes, fields or lookup helpers.
 */
package com.pribedor.flight.reservation.model.enums;

public enum PassengerTypeEnum {
    ADT,
    CHD,
    INF
}
