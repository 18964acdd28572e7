/*
 * Calls DemoService version 1.0-SNAPSHOT through a remote Dubbo reference and checks its fixed
 * echo reply.
 */
package com.pribedor.flight.reservation;

import com.pribedor.flight.reservation.service.DemoService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DemoServiceTest extends ProgramTest {

    @Test
    void echoAnswersOverDubbo() {
        assertEquals("echo from dubbo", dubbo(DemoService.class, "1.0-SNAPSHOT").echo());
    }
}
