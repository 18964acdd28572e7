/*
 * Takes an order number from the not-issued topic and sends a not-issued notice when that order is
 * still at the paid status. An unknown order number is logged and dropped. Any other status, such
 * as an issued order, ends the message with only the closing log line.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.pribedor.flight.reservation.domain.DingNoticeDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RocketMQMessageListener(topic = "topic_not_issued", consumerGroup = "reservation-notissued-consumer", consumeMode = ConsumeMode.ORDERLY)
public class IssuedDelayedConsumer implements RocketMQListener<String> {

    @Autowired
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private DingNoticeDomain dingNoticeDomain;


    @Override
    public void onMessage(String orderNo) {

        log.info("IssuedDelayedConsumer consume startTime is {}, orderNo is {}", LocalDateTime.now(),orderNo);

        // The order is looked up only by its number, with no logical-delete filter, and one()
        // returns null when no row matches.
        OrderGeneral one = iOrderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (one == null) {
            log.info("IssuedDelayedConsumer consumer time:{}, this order {}  is null", LocalDateTime.now(), orderNo);
            return;
        }

        // A notice is sent only for an order whose status equals the general-order code of
        // PAYMENT_SUCCESS, meaning it was paid but has not moved on since, and every other status
        // is left alone.
        if (one.getOrderStatus().intValue() == OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode()) {
            dingNoticeDomain.sendNotIssuedMessage(orderNo);
        }
        log.info("IssuedDelayedConsumer consume endTime is {}, orderNo is {}", LocalDateTime.now(),orderNo);
    }
}
