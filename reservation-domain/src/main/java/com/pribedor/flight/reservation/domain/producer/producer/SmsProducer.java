/*
 * Sends SMS requests through a remote Dubbo SmsService and logs the request and the boolean result
 * as JSON. Exceptions are logged and dropped, and the result is never returned.
 */
package com.pribedor.flight.reservation.domain.producer.producer;

import com.alibaba.fastjson.JSON;
import com.pribedor.notification.model.SmsSendTemplateRequest;
import com.pribedor.notification.service.SmsService;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SmsProducer {

    private static final Logger log = LoggerFactory.getLogger(SmsProducer.class);

    /**
     * With check = false, the application starts even when no provider is available; the failure
     * appears on the first call and is caught below.
     */
    @DubboReference(version = "1.0.0", check = false)
    private SmsService smsService;

    public void sendSms(SmsSendTemplateRequest request) {
        try {
            log.info("Send SMS request is : {}", JSON.toJSONString(request));
            boolean result = smsService.sendSms(request);
            log.info("Send SMS result is : {}", JSON.toJSONString(result));
        } catch (Exception e) {
            log.error("Error sending SMS: ", e);
        }
    }
}
