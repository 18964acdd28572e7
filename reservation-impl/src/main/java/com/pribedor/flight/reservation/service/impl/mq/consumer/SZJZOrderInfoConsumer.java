/*
 * Consumes supplier order numbers from a RocketMQ topic in orderly mode and asks
 * TicketReservationDomain.szjzTicketInfo to fetch their ticket information. When that call returns
 * true, the same number is published back to the same topic with a delay, so the check repeats
 * until the call returns false.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RocketMQMessageListener(topic = "SZJZ_ORDER_INFO",
        consumerGroup = "szjz-order-info-consumer",
        consumeMode = ConsumeMode.ORDERLY)
public class SZJZOrderInfoConsumer implements RocketMQListener<String> {
    private static final Logger log = LoggerFactory.getLogger(SZJZOrderInfoConsumer.class);

    @Autowired
    private CommonProducer<String> commonProducer;

    @Autowired
    private TicketReservationDomain ticketReservationDomain;

    @Override
    public void onMessage(String bizSupplierOrderNo) {
        log.info("SZJZOrderInfoConsumer bizSupplierOrderNo :{} ", bizSupplierOrderNo);

        //执行任务
        boolean isRetry = ticketReservationDomain.szjzTicketInfo(bizSupplierOrderNo);

        // The retry message carries only the order number, and the trailing arguments are the same
        // on every retry.
        if (isRetry) {
            log.info("SZJZ_ORDER_INFO 查询没成功 查询出票信息:{},delay:{}", bizSupplierOrderNo, 9);
            commonProducer.sendMessageDelay("SZJZ_ORDER_INFO", bizSupplierOrderNo, 3000L, 9);
        }
    }
}
