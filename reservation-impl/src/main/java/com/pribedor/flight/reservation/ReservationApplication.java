/*
 * Boots one Spring Boot context that scans both the com.pribedor and com.gloryfares package trees
 * for beans and for Dubbo services, and scans the dao package for MyBatis mappers.
 */
package com.pribedor.flight.reservation;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the reservation back end: its beans, its mappers and its Dubbo services.
 */
@SpringBootApplication(scanBasePackages = {"com.pribedor", "com.gloryfares"})
@MapperScan("com.pribedor.flight.reservation.dao")
@EnableDubbo(scanBasePackages = {"com.pribedor", "com.gloryfares"})
public class ReservationApplication {

    public static void main(String[] args) {
        // Command-line arguments are handed to Spring, so they can override configured properties.
        SpringApplication.run(ReservationApplication.class, args);
    }
}
