package com.pribedor.notification.service;

import com.pribedor.notification.model.EmailRecordReq;
import com.pribedor.notification.model.RefundOrderTemplateRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the notification service's email sender: keeps every refund email it sends in SENT and every record it
// is given in RECORDS (a test reads both). A mail without an address containing "@" or without a condition is not sent.
@DubboService(version = "1.0.0")
public class EmailServiceStub implements EmailService {

    public static final List<RefundOrderTemplateRequest> SENT = new CopyOnWriteArrayList<>();
    public static final List<EmailRecordReq> RECORDS = new CopyOnWriteArrayList<>();

    @Override
    public boolean sendEmailByRefundOrder(RefundOrderTemplateRequest request) {
        if (request == null || request.getFlowProcedure() == null || request.getRecipientAddress() == null
                || !request.getRecipientAddress().contains("@")) {
            return false;
        }
        SENT.add(request);
        return true;
    }

    @Override
    public boolean saveEmailRecord(EmailRecordReq emailRecordReq) {
        if (emailRecordReq == null || emailRecordReq.getOrderNo() == null) {
            return false;
        }
        RECORDS.add(emailRecordReq);
        return true;
    }
}
