/*
 * Wraps RocketMQTemplate to publish payloads of any type T. sendOneWay returns without waiting for
 * a broker reply. sendMessageDelay sends synchronously with a delay level and returns the broker's
 * SendResult, logging the payload as JSON before the send and the result after it.
 */
package com.pribedor.flight.reservation.service.impl.mq.producer;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

@Component
public class CommonProducer<T> {
    private final static Logger log = LoggerFactory.getLogger(CommonProducer.class);
    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Value("${rocketmq.producer.send-message-timeout}")
    private long timeout;

    public void sendOneWay(String topic, T message){
        rocketMQTemplate.sendOneWay(topic, message );
    }
    /**
     * The delay argument is handed to syncSend as the send timeout in milliseconds; the actual
     * delivery delay comes from delayLevel, which selects one of the broker's configured delay
     * levels.
     */
    public SendResult sendMessageDelay(String topic,T message,long delay,int delayLevel){
        log.info("sendMessageDelay topic:{},message:{},delayLevel:{},time:{}", topic, JSON.toJSONString(message), delayLevel, LocalDateTime.now());
        Message<T> msg = MessageBuilder.withPayload(message).build();
        // 未指定超时时间时使用配置的默认值
        if(0 == delay) {
            delay = timeout;
        }
        SendResult sendResult = rocketMQTemplate.syncSend(topic, msg,delay,delayLevel);
        log.info("sendMessageDelay topic:{},result:{}", topic, JSON.toJSONString(sendResult));
        return sendResult;
    }
}
