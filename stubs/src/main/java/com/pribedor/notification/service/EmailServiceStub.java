package com.pribedor.notification.service;

import com.pribedor.notification.model.EmailRecordReq;
import com.pribedor.notification.model.RefundOrderTemplateRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import stubs.program.ReservationProgram;

// Stand-in for the notification service's email sender: logs and keeps every refund email it sends in SENT (a test reads
// it), and records each mail through the program's OrderEmailService. A mail without an address containing "@" or
// without a condition is not sent.
@DubboService(version = "1.0.0")
public class EmailServiceStub implements EmailService {

    public static final List<RefundOrderTemplateRequest> SENT = new CopyOnWriteArrayList<>();
    private static final Logger log = LoggerFactory.getLogger(EmailServiceStub.class);

    @Override
    public boolean sendEmailByRefundOrder(RefundOrderTemplateRequest request) {
        if (request == null || request.getFlowProcedure() == null || request.getRecipientAddress() == null
                || !request.getRecipientAddress().contains("@")) {
            return false;
        }
        SENT.add(request);
        log.info("Email sent: {}", request);
        return true;
    }

    @Override
    public boolean saveEmailRecord(EmailRecordReq emailRecordReq) {
        if (emailRecordReq == null || emailRecordReq.getOrderNo() == null) {
            return false;
        }
        Map<String, Object> record = new HashMap<>();
        record.put("orderNo", emailRecordReq.getOrderNo());
        record.put("orderType", emailRecordReq.getOrderType());
        record.put("orderStatus", emailRecordReq.getOrderStatus());
        record.put("emailAdd", emailRecordReq.getRecipientAddress());
        record.put("eventCondition", emailRecordReq.getEventCondition());
        record.put("contactName", emailRecordReq.getContactName());
        record.put("sendStatus", Boolean.TRUE.equals(emailRecordReq.getSendStatus()));
        record.put("createUser", emailRecordReq.getSendEmailUser());
        Map<?, ?> saved = (Map<?, ?>) ReservationProgram.call("com.pribedor.flight.reservation.service.OrderEmailService", "saveEmailRecord",
                "com.pribedor.flight.reservation.model.req.OrderEmailRecordReq", record);
        return Boolean.TRUE.equals(saved.get("success"));
    }
}
