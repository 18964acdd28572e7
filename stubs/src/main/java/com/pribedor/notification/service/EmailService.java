package com.pribedor.notification.service;

import com.pribedor.notification.model.EmailRecordReq;
import com.pribedor.notification.model.RefundOrderTemplateRequest;

// Stand-in for the notification service's email sender (Dubbo).
public interface EmailService {

    boolean sendEmailByRefundOrder(RefundOrderTemplateRequest request);

    boolean saveEmailRecord(EmailRecordReq emailRecordReq);
}
