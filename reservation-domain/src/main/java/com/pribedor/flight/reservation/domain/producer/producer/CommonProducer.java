/*
 * Generic wrapper over the RocketMQ Spring template that sends payloads of type T to a topic,
 * either one-way or as a synchronous delayed send. The delayed send logs the payload and the
 * broker result as JSON and can fall back to the configured send timeout.
 */
package com.pribedor.flight.reservation.domain.producer.producer;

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

    private static final Logger log = LoggerFactory.getLogger(CommonProducer.class);

    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    /**
     * Default send timeout in milliseconds, used whenever a caller passes 0 as the timeout.
     */
    @Value("${rocketmq.producer.send-message-timeout}")
    private long timeout;

    /**
     * No result is returned, so the caller cannot tell whether the broker received the message.
     */
    public void sendOneWay(String topic, T message) {
        rocketMQTemplate.sendOneWay(topic, message);
    }

    /**
     * 延迟消息发送
     *
     * @param topic      主题
     * @param message    消息体
     * @param delay      发送超时时间，为0时使用配置的默认超时时间
     * @param delayLevel 延迟等级
     */
    public SendResult sendMessageDelay(String topic, T message, long delay, int delayLevel) {
        log.info("sendMessageDelay topic:{},message:{},delayLevel:{},time:{}", topic, JSON.toJSONString(message), delayLevel, LocalDateTime.now());
        Message<T> msg = MessageBuilder.withPayload(message).build();
        // Despite its name, delay is the send timeout: with delay 0 and a configured timeout of
        // 3000, the send waits up to 3000 ms.
        if (0 == delay) {
            delay = timeout;
        }
        // Blocks until the broker answers or the timeout expires; delayLevel selects one of the
        // broker's fixed delay tiers, not a duration.
        SendResult sendResult = rocketMQTemplate.syncSend(topic, msg, delay, delayLevel);
        log.info("sendMessageDelay topic:{},result:{}", topic, JSON.toJSONString(sendResult));
        return sendResult;
    }
}
