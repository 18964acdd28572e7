package com.gloryfares.framework.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import lombok.Setter;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Stand-in for the gloryfares push consumer: a RocketMQ DefaultMQPushConsumer (group = subclass simple name)
// on the subclass's topic and tag, handing each message to doConsume as a GeneralMessage with its biz value rebuilt.
public abstract class AbstractMQSyncConsumerConcurrently {

    private static final Logger log = LoggerFactory.getLogger(AbstractMQSyncConsumerConcurrently.class);

    @Setter
    private String namesrvAddr;
    @Setter
    private String instanceName;
    @Setter
    private String pullIntervalInMillis;
    @Setter
    private Integer consumeThreadMin;
    @Setter
    private Integer consumeMessageBatchMaxSize;

    private DefaultMQPushConsumer consumer;

    public abstract MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException;

    public abstract TopicTagAssemble getTopicAndTagExpress();

    public abstract void handleMQException(GeneralMessage msg);

    public void init() {
        TopicTagAssemble tt = getTopicAndTagExpress();
        consumer = new DefaultMQPushConsumer(getClass().getSimpleName());
        consumer.setNamesrvAddr(namesrvAddr);
        if (instanceName != null) {
            consumer.setInstanceName(instanceName);
        }
        if (pullIntervalInMillis != null) {
            consumer.setPullInterval(Long.parseLong(pullIntervalInMillis));
        }
        if (consumeThreadMin != null) {
            consumer.setConsumeThreadMin(consumeThreadMin);
        }
        if (consumeMessageBatchMaxSize != null) {
            consumer.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        }
        try {
            consumer.subscribe(tt.getTopic(), tt.getTag());
            consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                for (MessageExt ext : msgs) {
                    GeneralMessage<Object> msg = new GeneralMessage<>();
                    try {
                        String bizClass = ext.getUserProperty(GeneralMessage.BIZ_CLASS);
                        if (bizClass != null) {
                            msg.setBizValue(JSON.parseObject(ext.getBody(), Class.forName(bizClass, true, getClass().getClassLoader())));
                        }
                        if (doConsume(msg) != MQConsumeStatus.SUCCESS) {
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    } catch (Exception e) {
                        log.error("consume of {} on {}:{} failed", ext.getMsgId(), tt.getTopic(), tt.getTag(), e);
                        handleMQException(msg);
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            consumer.start();
        } catch (MQClientException e) {
            throw new MQRuntimeException("start of consumer " + getClass().getSimpleName() + " failed", e);
        }
    }

    public void destroy() {
        if (consumer != null) {
            consumer.shutdown();
        }
    }
}
