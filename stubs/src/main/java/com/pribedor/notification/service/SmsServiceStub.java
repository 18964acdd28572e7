package com.pribedor.notification.service;

import com.pribedor.notification.model.SmsSendTemplateRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Stand-in for the notification service's SMS sender: keeps every SMS request it accepts in SENT (a test reads it);
// one without site, order number or template is refused (false).
@DubboService(version = "1.0.0")
public class SmsServiceStub implements SmsService {

    private static final Logger log = LoggerFactory.getLogger(SmsServiceStub.class);

    public static final List<SmsSendTemplateRequest> SENT = new CopyOnWriteArrayList<>();

    @Override
    public boolean sendSms(SmsSendTemplateRequest request) {
        if (request == null || request.getSmsSiteType() == null || request.getSmsType() == null
                || request.getOrderNo() == null || request.getOrderNo().isBlank()) {
            return false;
        }
        SENT.add(request);
        log.info("SMS sent: {}", request);
        return true;
    }
}
