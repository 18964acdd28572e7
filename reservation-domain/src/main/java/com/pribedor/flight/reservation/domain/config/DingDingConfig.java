package com.pribedor.flight.reservation.domain.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * DingTalk robot settings under "dingding.*": one toggle, secret and webhook per kind of alert.
 * Schedule-change alerts are switched by refundToggle. The values are set in application.yml.
 */
@Data
@Component
@ConfigurationProperties(prefix = "dingding")
public class DingDingConfig {

    private Boolean toggle;
    private String secret;
    private String webhook;

    private Boolean refundToggle;
    private String refundSecret;
    private String refundWebhook;

    private Boolean changeToggle;
    private String changeSecret;
    private String changeWebhook;

    private String scheduleChangeSecret;
    private String scheduleChangeWebhook;

    private Boolean orderExceptionToggle;
    private String orderExceptionSecret;
    private String orderExceptionWebhook;
}
