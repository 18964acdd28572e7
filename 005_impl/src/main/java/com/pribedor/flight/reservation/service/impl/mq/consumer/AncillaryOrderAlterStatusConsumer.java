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
@RocketMQMessageListener(topic = "Topic_Alter_Status", consumerGroup = "ancillary-order-consumer", consumeMode = ConsumeMode.ORDERLY)
public class AncillaryOrderAlterStatusConsumer implements RocketMQListener<AncillaryOrderReq> {

    private Logger logger = LoggerFactory.getLogger(AncillaryOrderAlterStatusConsumer.class);
    @Autowired
    private AncillaryDomain ancillaryDomain;

    /**
     * Orderly consumption. Every exception is caught and logged, so the message always counts as
     * consumed and is never retried. The trailing "success" log is written even when the status
     * change failed.
     */
    @Override
    public void onMessage(AncillaryOrderReq ancillaryOrderReq) {
        logger.info("ancillary order alter status consumer time:{} msg is {} ", LocalDateTime.now(), JSON.toJSONString(ancillaryOrderReq));
        try {
            ancillaryDomain.alterAncillaryOrderStatus(ancillaryOrderReq);
        } catch (Exception e) {
            logger.error("ancillary order alter status consumer error : ", e);
        }
        logger.info("ancillary order alter status consumer success time:{} msg is {} ", LocalDateTime.now(), JSON.toJSONString(ancillaryOrderReq));
    }
}
