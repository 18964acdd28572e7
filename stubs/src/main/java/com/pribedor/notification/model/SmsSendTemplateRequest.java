package com.pribedor.notification.model;

import com.pribedor.notification.model.enums.SmsSiteType;
import com.pribedor.notification.model.enums.SmsType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the notification service's SMS request.
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmsSendTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private SmsSiteType smsSiteType;
    private String orderNo;
    private SmsType smsType;
}
