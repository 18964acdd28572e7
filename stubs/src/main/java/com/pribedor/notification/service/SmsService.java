package com.pribedor.notification.service;

import com.pribedor.notification.model.SmsSendTemplateRequest;

// Stand-in for the notification service's SMS sender (Dubbo).
public interface SmsService {

    boolean sendSms(SmsSendTemplateRequest request);
}
