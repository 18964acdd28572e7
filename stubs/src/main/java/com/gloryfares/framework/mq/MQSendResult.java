package com.gloryfares.framework.mq;

import com.alibaba.rocketmq.client.producer.SendStatus;
import lombok.AllArgsConstructor;
import lombok.Getter;

// Stand-in for the gloryfares send result: the broker's message id and send status.
@Getter
@AllArgsConstructor
public class MQSendResult {
    private final String msgId;
    private final SendStatus sendStatus;
}
