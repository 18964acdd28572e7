/*
 * Declares a single echo method that returns a String.
 */
package com.pribedor.flight.reservation.service;

public interface DemoService {

    String echo();
}
