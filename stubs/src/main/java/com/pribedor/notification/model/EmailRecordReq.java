package com.pribedor.notification.model;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the notification service's request to record a sent email.
@Data
public class EmailRecordReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
    private String recipientAddress;
    private String sendEmailUser;
    private String eventCondition;
    private String contactName;
    private Integer orderType;
    private Boolean sendStatus;
    private RefundOrderTemplateRequest refundOrderTemplateRequest;
    private String orderStatus;
}
