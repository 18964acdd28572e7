package com.pribedor.notification.model;

import com.pribedor.notification.model.enums.SendEmailCondition;
import com.pribedor.notification.model.enums.SiteType;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the notification service's refund order email request.
@Data
public class RefundOrderTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNumber;
    private SendEmailCondition flowProcedure;
    private String lang;
    private SiteType siteType;
    private String currency;
    private String amount;
    private String recipientAddress;
}
