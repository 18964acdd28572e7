/*
 * Cancels air orders that are still unpaid when their biz number arrives on the unpaid-order
 * topic. onMessage loads the air order record. If its status is created or payment-failed, it
 * marks both that record and its general order as canceled, then sends the order number to the
 * payment cancel destination. The two updates and the send run in one transaction that rolls back
 * on any exception.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.pribedor.ancillary.service.VoucherActionService;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;

import java.time.LocalDateTime;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * ORDERLY mode delivers the messages of one queue one at a time, in order. The payload is the
 * plain biz number string.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_Unpaid", consumerGroup = "reservation-consumer",consumeMode = ConsumeMode.ORDERLY)
public class OrderStatusConsumer implements RocketMQListener<String> {

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Autowired
    private EmailProducer emailProducer;

    @DubboReference(version = "1.0.0", check = false)
    private VoucherActionService voucherActionService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void onMessage(String bizNo) {
        LogUtil.info(logger, "OrderConsumer consumer time:{0} msg is {1} :", LocalDateTime.now(), bizNo);
        OrderBizAir one = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getBizNo, bizNo).one();
        // An unknown biz number is logged and the method returns, so the message is consumed with
        // no change.
        if (one == null) {
            LogUtil.info(logger, "OrderConsumer consumer time:{0} msg is {1} one is null ", LocalDateTime.now(), bizNo);
            return;
        }
        // Only these two statuses count as unpaid. A paid, canceled or any other status falls
        // through, and the message is consumed with no change.
        if (one.getOrderStatus() == OrderStatusEnum.CREATED_SUCCESSFULLY.getProductOrderCode() || one.getOrderStatus() == OrderStatusEnum.PAYMENT_FAILED.getProductOrderCode()) {
            logger.info("OrderConsumer orderBizNo :{} not paid so that cancel ",bizNo);
            LogUtil.info(logger, "OrderConsumer orderBizNo :{0} not paid so cancel ", bizNo);
            // The air record is updated by biz number and the general order by the order number
            // read from that record, so both levels end up canceled.
            iOrderBizAirService.lambdaUpdate()
                    .set(OrderBizAir::getOrderStatus, OrderStatusEnum.CANCELED.getProductOrderCode())
                    .eq(OrderBizAir::getBizNo, bizNo).update();
            iOrderGeneralService.lambdaUpdate().
                    set(OrderGeneral::getOrderStatus, OrderStatusEnum.CANCELED.getGeneralOrderCode())
                    .eq(OrderGeneral::getOrderNo, one.getOrderNo()).update();
            Message<String> message = MessageBuilder.withPayload(one.getOrderNo()).build();
            // The destination uses RocketMQTemplate's topic:tag form, so the order number goes to
            // topic payment-order-cancel-msg with tag payment-order-cancel. If the send throws,
            // rollbackFor = Exception.class undoes both status updates.
            rocketMQTemplate.send("payment-order-cancel-msg:payment-order-cancel", message);
        }
    }
}
