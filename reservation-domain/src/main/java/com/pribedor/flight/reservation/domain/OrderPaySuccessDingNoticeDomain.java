/*
 * Sends two kinds of order notice, payment success and ticketing failure, through
 * DingMessageSendService, using the general toggle, secret and webhook from DingDingConfig. Each
 * method returns early when the toggle is off, formats the order numbers into a fixed text and
 * wraps it in a JSON body with msgtype text and the message under text.content. It then sends the
 * body and logs the elapsed whole seconds. Exceptions are caught and logged rather than thrown to
 * the caller.
 */
package com.pribedor.flight.reservation.domain;

import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.config.DingDingConfig;
import com.pribedor.flight.reservation.domain.dingding.DingMessageSendService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OrderPaySuccessDingNoticeDomain {

    private Logger logger = LoggerFactory.getLogger(OrderPaySuccessDingNoticeDomain.class);

    @Resource
    private DingDingConfig dingDingConfig;

    @Resource
    private DingMessageSendService dingMessageSendService;

    /**
     * Puts the order number into a payment-success message; a null number appears as the text
     * null.
     */
    public void orderPaySuccessJobTask(String orderNumber) {
        try {
            if (!dingDingConfig.getToggle()) {
                logger.info("dingding notice toggle is false");
                return;
            }
            logger.info("Order Pay Success JobTask Begin:{}", orderNumber);

            //用户订单符合场景，数据发送钉钉
            long start = System.currentTimeMillis();
            String secret = dingDingConfig.getSecret();
            String webhook = dingDingConfig.getWebhook();
            String text = String.format("用户订单号:%s，支付成功。", orderNumber);
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), secret, webhook);
            long endSendMessage = System.currentTimeMillis();
            // Integer division drops the fraction, so a 2300 ms send logs 2.
            logger.info("数据发送出去时间：{}", ((endSendMessage - start) / 1000));
        } catch (Exception e) {
            logger.error("Order Pay Success JobTask Error", e);
        }
    }

    /**
     * Both numbers go into one message in the order given, user order first and supply order
     * second; either one may be null and then prints as null.
     */
    public void orderTicketJobTask(String orderNumber, String supperOrderNo) {
        try {
            if (!dingDingConfig.getToggle()) {
                logger.info("dingding notice toggle is false");
                return;
            }
            logger.info("Order ticket fail JobTask orderNumber:{}, supperOrderNo:{}", orderNumber, supperOrderNo);

            //用户订单符合场景,发送钉钉
            long start = System.currentTimeMillis();
            String secret = dingDingConfig.getSecret();
            String webhook = dingDingConfig.getWebhook();
            String text = String.format("用户订单号:%s；供应订单号:%s，出票失败。", orderNumber, supperOrderNo);
            JSONObject jsonObjectText = new JSONObject();
            JSONObject objectText = new JSONObject();
            objectText.put("content", text);

            jsonObjectText.put("text", objectText);
            jsonObjectText.put("msgtype", "text");

            dingMessageSendService.sendMessageText(jsonObjectText.toJSONString(), secret, webhook);
            long endSendMessage = System.currentTimeMillis();
            logger.info("数据发送出去时间：{}", ((endSendMessage - start) / 1000));
        } catch (Exception e) {
            logger.error("Order ticket fail JobTask Error", e);
        }
    }
}
