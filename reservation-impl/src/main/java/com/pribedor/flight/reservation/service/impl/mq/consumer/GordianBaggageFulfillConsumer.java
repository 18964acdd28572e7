/*
 * Consumes JSON strings from the Gordian baggage fulfilment topic in order and passes the order
 * number, merchant baggage order number, trip id and the flight-id-to-journey-id map to
 * GordianBaggageService for fulfilment.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.ancillary.GordianBaggageService;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RocketMQMessageListener(topic = "Gordian_Baggage_Fulfill_Topic",
        consumerGroup = "Gordian_Baggage_Fulfill_Topic_consumer",
        consumeMode = ConsumeMode.ORDERLY)
public class GordianBaggageFulfillConsumer implements RocketMQListener<String> {

    private static final Logger log = LoggerFactory.getLogger(GordianBaggageFulfillConsumer.class);

    @Autowired
    private GordianBaggageService gordianBaggageService;


    @Override
    public void onMessage(String jsonString) {

        log.info("GordianBaggageFulfillConsumer consumer time:{} msg is {} :", LocalDateTime.now(), jsonString);
        // There is no try block, so malformed JSON or a failure in the service propagates to the
        // listener container.
        JSONObject jsonObject = JSON.parseObject(jsonString);
        // fastjson keeps a nested object as a JSONObject, which is a Map, so the cast succeeds,
        // but the values are not checked to be strings. A missing key passes null on, as getString
        // does for the other fields.
        Map<String, String> flightIdToJourneyIdMap = (Map<String, String>) jsonObject.get("flightIdToJourneyIdMap");
        gordianBaggageService.gordianBaggageFulfill(jsonObject.getString("orderNo"),
                jsonObject.getString("merchantBaggageOrderNo"), jsonObject.getString("tripId"),flightIdToJourneyIdMap);

    }
}
