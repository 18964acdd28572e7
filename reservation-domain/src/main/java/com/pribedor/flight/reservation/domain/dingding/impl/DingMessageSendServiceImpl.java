package com.pribedor.flight.reservation.domain.dingding.impl;

import com.pribedor.flight.reservation.domain.dingding.DingMessageSendService;
import com.pribedor.flight.reservation.domain.util.HttpClientUtil;
import com.pribedor.flight.reservation.model.resp.azgo.AzGoResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Posts a DingTalk robot message. Callers pass the JSON body, the robot secret and the webhook
 * (DingNoticeDomain, OrderPaySuccessDingNoticeDomain).
 */
@Service
public class DingMessageSendServiceImpl implements DingMessageSendService {

    private static final Logger log = LoggerFactory.getLogger(DingMessageSendServiceImpl.class);

    /**
     * Signs as the robot expects: HmacSHA256 of timestamp + "\n" + secret keyed with the secret,
     * Base64, URL-encoded, then appended to the webhook as &timestamp=...&sign=....
     */
    @Override
    public void sendMessageText(String message, String secret, String webhook) {
        try {
            long timestamp = System.currentTimeMillis();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signData = mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(signData), StandardCharsets.UTF_8.name());
            AzGoResponse response = HttpClientUtil.doPostJsonStr(webhook + "&timestamp=" + timestamp + "&sign=" + sign, message, null);
            log.info("dingding send message code:{}, response:{}", response.getCode(), response.getResponseStr());
        } catch (Exception e) {
            throw new IllegalStateException("dingding send message failed", e);
        }
    }
}
