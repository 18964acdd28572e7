/*
 * Consumes payment notifications and requests an insurance purchase for the paid order, skipping
 * after-sale notifications. Any exception is logged with its message only and not rethrown, so the
 * message counts as consumed either way.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.domain.ancillary.InsuranceService;
import com.pribedor.payment.mq.PaymentNotification;

import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RocketMQMessageListener(topic = "Topic_Order_Insurance", consumerGroup = "insurance-order-consumer", consumeMode = ConsumeMode.ORDERLY)
public class InsuranceOrderConsumer implements RocketMQListener<PaymentNotification> {

    @Autowired
    private InsuranceService insuranceService;

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        try {
            log.info("保险消费，支付消息: {}", JSON.toJSONString(paymentNotification));
            if (paymentNotification.getAfterSale()) {
                log.info("hepstar after sale no processing !");
                return;
            }
            // The purchase is requested by order number alone, once for each notification that is
            // not after-sale.
            insuranceService.purchase(paymentNotification.getOrderNo());
        } catch (Exception e) {
            log.info("保险消费失败: {}", e.getMessage());
        }
    }

}
