/*
 * Spring service implementing the interface by passing the given date-time string straight to the
 * injected converter; it keeps no state and adds no checks or logging of its own.
 */
package com.pribedor.flight.reservation.domain.azgo.impl;

import com.pribedor.flight.reservation.domain.azgo.AzGoMessageService;
import com.pribedor.flight.reservation.domain.azgo.AzGoParamConvert;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AzGoMessageServiceImpl implements AzGoMessageService {
    @Autowired
    private AzGoParamConvert azGoParamConvert;

    @Override
    public void azGoNoticeMessage(String dateTime) {
        // Whatever convert returns is ignored, and any exception it throws reaches the caller
        // unchanged.
        azGoParamConvert.convert(dateTime);
    }

}
