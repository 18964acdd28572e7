/*
 * Publishes a Dubbo service whose echo call always returns the same fixed string.
 */
package com.pribedor.flight.reservation.service.impl;

import com.pribedor.flight.reservation.service.DemoService;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * Dubbo consumers must request this exact version string to bind to this provider.
 */
@DubboService(version = "1.0-SNAPSHOT")
public class DemoServiceImpl implements DemoService {

    @Override
    public String echo() {
        return "echo from dubbo";
    }
}
