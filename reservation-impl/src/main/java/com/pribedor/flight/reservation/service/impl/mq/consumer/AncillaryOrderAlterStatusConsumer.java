/*
 * Receives ancillary order status-change requests from the broker, already deserialized into
 * AncillaryOrderReq, and passes each one to the ancillary domain, which performs the status
 * change; the listener itself only adds logging and failure signalling.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomain;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;

import java.time.LocalDateTime;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RocketMQMessageListener(topic = "Topic_Alter_Status", consumerGroup = "ancillary-order-consumer", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class AncillaryOrderAlterStatusConsumer implements RocketMQListener<AncillaryOrderReq> {

    private Logger logger = LoggerFactory.getLogger(AncillaryOrderAlterStatusConsumer.class);
    @Autowired
    private AncillaryDomain ancillaryDomain;

    /**
     * Orderly consumption. Every exception is logged and rethrown, so the message is not counted as
     * consumed and is retried. The trailing "success" log is written only when the status
     * change succeeded.
     */
    @Override
    public void onMessage(AncillaryOrderReq ancillaryOrderReq) {
        // The request is logged before processing, so a failed message also leaves a record of its
        // payload.
        logger.info("ancillary order alter status consumer time:{} msg is {} ", LocalDateTime.now(), JSON.toJSONString(ancillaryOrderReq));
        try {
            ancillaryDomain.alterAncillaryOrderStatus(ancillaryOrderReq);
        } catch (Exception e) {
            logger.error("ancillary order alter status consumer error : ", e);
            // Wrapping in RuntimeException lets checked exceptions leave onMessage, which declares
            // none, and keeps the original as the cause.
            throw new RuntimeException(e);
        }
        logger.info("ancillary order alter status consumer success time:{} msg is {} ", LocalDateTime.now(), JSON.toJSONString(ancillaryOrderReq));
    }
}
