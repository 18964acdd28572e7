package com.gloryfares.framework.mq.producer;

import com.alibaba.fastjson.JSON;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.MQSendResult;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

// Stand-in for the gloryfares MQ producer: sends a GeneralMessage's biz value through a RocketMQ DefaultMQProducer.
@Component
public class MQProducer {

    private final DefaultMQProducer producer;

    public MQProducer(@Value("${rocketmq.namesrv.addr}") String namesrvAddr) {
        // Own group, so it does not collide with the rocketmq-spring producer group in the same client instance.
        producer = new DefaultMQProducer("MQProducer");
        producer.setNamesrvAddr(namesrvAddr);
    }

    @PostConstruct
    public void start() throws MQClientException {
        producer.start();
    }

    @PreDestroy
    public void shutdown() {
        producer.shutdown();
    }

    public MQSendResult sendMessage(String topic, String tag, GeneralMessage<?> message) {
        Object bizValue = message.getBizValue();
        Message msg = new Message(topic, tag, bizValue == null ? new byte[0] : JSON.toJSONBytes(bizValue));
        if (bizValue != null) {
            msg.putUserProperty(GeneralMessage.BIZ_CLASS, bizValue.getClass().getName());
        }
        try {
            SendResult result = producer.send(msg);
            return new MQSendResult(result.getMsgId(), SendStatus.valueOf(result.getSendStatus().name()));
        } catch (Exception e) {
            throw new MQRuntimeException("send to " + topic + ":" + tag + " failed", e);
        }
    }
}
