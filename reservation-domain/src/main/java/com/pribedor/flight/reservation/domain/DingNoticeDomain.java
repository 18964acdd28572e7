/*
 * Builds text notices for order events and passes them to DingMessageSendService, reading each
 * channel's on/off toggle, secret and webhook from DingDingConfig. Every public method follows the
 * same path: check a toggle and return early if it is off, wrap the text in a JSON body shaped
 * {"msgtype":"text","text":{"content":...}}, then send it with a secret and webhook. The
 * not-issued and ticket-check notices use the general channel settings, while the refund, change,
 * schedule-change and order-amount notices pass their own secret and webhook getters. No method
 * throws: any exception, including one from the sender, is caught and logged so the caller's flow
 * continues.
 */
package com.pribedor.flight.reservation.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.config.DingDingConfig;
import com.pribedor.flight.reservation.domain.dingding.DingMessageSendService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DingNoticeDomain {
    private static final Logger log = LoggerFactory.getLogger(DingNoticeDomain.class);

    @Resource
    private DingDingConfig dingDingConfig;

    @Resource
    private DingMessageSendService dingMessageSendService;

    /**
     * Reports an order whose ticketing call did not succeed; the order number goes into a fixed
     * message through String.format, so a null orderNumber shows as the text null instead of
     * failing.
     */
    public void sendNotIssuedMessage(String orderNumber) {
        try {
            // The toggle is checked before anything else, so when the channel is off only this one
            // line is logged and no config values are read.
            if (!dingDingConfig.getToggle()) {
                log.info("dingding notice toggle is false");
                return;
            }
            log.info("sendNotIssuedMessage Begin:{}", orderNumber);
            //用户订单符合场景，数据发送钉钉
            long start = System.currentTimeMillis();

            String secret = dingDingConfig.getSecret();
            String webhook = dingDingConfig.getWebhook();
            String text = String.format("用户订单号:%s，未成功调用b端出票接口，请查看原因。", orderNumber);

            // Two objects are needed: the inner one holds only the content, and the outer one
            // names the message type and carries the inner one under the key text.
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), secret, webhook);
            long endSendMessage = System.currentTimeMillis();
            // Elapsed time is divided by 1000 in long arithmetic, so whole seconds are logged and
            // the rest is dropped: a send taking 1500 ms logs 1, and anything under 1000 ms logs
            // 0.
            log.info("数据发送出去时间：{}", ((endSendMessage - start) / 1000));
        } catch (Exception e) {
            log.error("sendNotIssuedMessage error is: ", e);
        }
    }

    /**
     * Reports a batch of orders that were paid but not ticketed. The whole list is serialized to
     * one JSON array string and placed in a single message, so n orders cause one send, and an
     * empty list still sends, with [] as the order part.
     */
    public void sendTicketCheckMessage(List<JSONObject> jsonObjects) {
        try {
            if (!dingDingConfig.getToggle()) {
                log.info("dingding notice toggle is false");
                return;
            }
            log.info("sendTicketCheckMessage Begin:{}", JSON.toJSONString(jsonObjects));
            //用户订单符合场景，数据发送钉钉
            long start = System.currentTimeMillis();

            String secret = dingDingConfig.getSecret();
            String webhook = dingDingConfig.getWebhook();
            String text = String.format("以下用户单号:%s，支付成功未出票，请查看原因。", JSON.toJSONString(jsonObjects));

            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), secret, webhook);
            long endSendMessage = System.currentTimeMillis();
            log.info("数据发送出去时间：{}", ((endSendMessage - start) / 1000));
        } catch (Exception e) {
            log.error("sendTicketCheckMessage error is: ", e);
        }
    }


    /**
     * The refund, change, schedule-change and amount notices take caller-built text as it is. They
     * log only an off toggle or an error, with no begin or timing lines.
     */
    public void sendRefundMessageText(String text) {
        try {
            if (!dingDingConfig.getRefundToggle()) {
                log.info("dingding refund notice toggle is false");
                return;
            }
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), dingDingConfig.getRefundSecret(), dingDingConfig.getRefundWebhook());
        } catch (Exception e) {
            log.error("sendRefundMessageText error is: ", e);
        }
    }

    public void sendChangeMessageText(String text) {
        try {
            if (!dingDingConfig.getChangeToggle()) {
                log.info("dingding change notice toggle is false");
                return;
            }
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), dingDingConfig.getChangeSecret(), dingDingConfig.getChangeWebhook());
        } catch (Exception e) {
            log.error("sendRefundMessageText error is: ", e);
        }
    }

    public void sendScheduleChangeMessageText(String text) {
        try {
            if (!dingDingConfig.getRefundToggle()) {
                log.info("dingding Schedule Change notice toggle is false");
                return;
            }
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), dingDingConfig.getScheduleChangeSecret(), dingDingConfig.getScheduleChangeWebhook());
        } catch (Exception e) {
            log.error("sendScheduleChangeMessageText error is: ", e);
        }
    }

    /**
     * Uses its own order-exception toggle and sends through the order-exception secret and
     * webhook.
     */
    public void sendOrderAmountExceptionMessageText(String text) {
        try {
            if (!dingDingConfig.getOrderExceptionToggle()) {
                log.info("ding ding Order Amount Exception notice toggle is false");
                return;
            }
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), dingDingConfig.getOrderExceptionSecret(), dingDingConfig.getOrderExceptionWebhook());
        } catch (Exception e) {
            log.error("sendOrderAmountExceptionMessageText error is: ", e);
        }
    }

}
