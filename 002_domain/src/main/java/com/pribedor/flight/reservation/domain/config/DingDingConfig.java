package com.pribedor.flight.reservation.domain.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * DingTalk robot settings under "dingding.*": one toggle, secret and webhook per kind of alert.
 * Schedule-change alerts are switched by refundToggle. Webhooks default to a robot endpoint on
 * this machine.
 */
@Data
@Component
@ConfigurationProperties(prefix = "dingding")
public class DingDingConfig {

    private Boolean toggle = true;
    private String secret = "SEC-local-ticket";
    private String webhook = "http://127.0.0.1:18089/robot/send?access_token=ticket";

    private Boolean refundToggle = true;
    private String refundSecret = "SEC-local-refund";
    private String refundWebhook = "http://127.0.0.1:18089/robot/send?access_token=refund";

    private Boolean changeToggle = true;
    private String changeSecret = "SEC-local-change";
    private String changeWebhook = "http://127.0.0.1:18089/robot/send?access_token=change";

    private String scheduleChangeSecret = "SEC-local-schedule-change";
    private String scheduleChangeWebhook = "http://127.0.0.1:18089/robot/send?access_token=schedule-change";

    private Boolean orderExceptionToggle = true;
    private String orderExceptionSecret = "SEC-local-order-exception";
    private String orderExceptionWebhook = "http://127.0.0.1:18089/robot/send?access_token=order-exception";
}
