/*
 * Looks up an InsuranceProductService by key in a map that Spring fills with every bean of that
 * type, keyed by bean name.
 */
package com.pribedor.flight.reservation.domain.factory;

import com.pribedor.flight.reservation.domain.ancillary.InsuranceProductService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InsuranceProductFactory {

    @Autowired
    private Map<String, InsuranceProductService> serviceMap = new ConcurrentHashMap<>();

    /**
     * Returns null when no bean has the given name.
     */
    public InsuranceProductService booking(String type) {
        return serviceMap.get(type);
    }
}
