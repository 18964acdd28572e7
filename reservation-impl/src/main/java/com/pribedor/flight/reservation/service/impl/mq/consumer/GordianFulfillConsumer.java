/*
 * Receives a JSON string, reads its orderNo and tripId fields and passes them to the fulfilment
 * service, handling the messages of one queue one after another.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.ancillary.GordianService;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RocketMQMessageListener(topic = "Gordian_Fulfill_Topic", consumerGroup = "Gordian_Fulfill_Topic_consumer", consumeMode = ConsumeMode.ORDERLY)
public class GordianFulfillConsumer implements RocketMQListener<String> {

    @Autowired
    private GordianService gordianService;

    @Override
    public void onMessage(String jsonString) {

        log.info("GordianFulfillConsumer consumer time:{} msg is {} :", LocalDateTime.now(), jsonString);
        JSONObject jsonObject = JSON.parseObject(jsonString);

        // A missing key gives null from getString, and null is passed on as it is. Nothing is
        // caught here, so an exception from parsing or fulfilment reaches the listener container
        // and the message counts as failed.
        gordianService.gordianFulfill(jsonObject.getString("orderNo"), jsonObject.getString("tripId"));
    }
}
