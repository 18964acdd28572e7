/*
 * Consumes payment notifications from the Koala order topic and, for a first-time payment, starts
 * the Koala insurance subscription. onMessage finds the matching merchant insurance order, loads
 * its items, and hands both to InsuranceDomain.koalaSubscription. Every exception is logged and
 * swallowed, so this listener always returns normally and the message counts as consumed.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.InsuranceDomain;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ORDERLY mode makes RocketMQ hand the messages of one queue to this listener one at a time, in
 * queue order.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_Koala", consumerGroup = "koala-order-consumer", consumeMode = ConsumeMode.ORDERLY)
public class KoalaOrderConsumer implements RocketMQListener<PaymentNotification> {
    private static final Logger log = LoggerFactory.getLogger(KoalaOrderConsumer.class);
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;
    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;
    @Autowired
    private InsuranceDomain insuranceDomain;

    public KoalaOrderConsumer() {
    }

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        try {
            log.info("Topic_Order_Koala consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification), ProductContextHolder.getProductContext().getTraceId());
            // After-sale notifications return before any lookup, so only regular payments can
            // reach the subscription step.
            if (paymentNotification.getAfterSale()) {
                log.info("koala after sale no processing !");
                return;
            }

            // Matches a single live order with this order number whose provider is Koala and whose
            // status equals the supplier code of PAYMENT_SUCCESS. Any other status, or a logically
            // deleted row, gives null and the message ends with no action.
            MerchantInsuranceOrder merchantInsuranceOrder = this.merchantInsuranceOrderMapper.selectOne(new LambdaQueryWrapper<MerchantInsuranceOrder>().eq(MerchantInsuranceOrder::getOrderNo, paymentNotification.getOrderNo()).eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.Koala.getType()).eq(MerchantInsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()).eq(MerchantInsuranceOrder::getLogicalDelete, 0));
            if (merchantInsuranceOrder != null) {
                // Items are tied to the order by both the order number and the merchant insurance
                // order number, and deleted items are left out. An empty list is still passed on
                // to the subscription.
                List<MerchantInsuranceItem> merchantInsuranceItemList = this.merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>().eq(MerchantInsuranceItem::getMerchantOrderNo, merchantInsuranceOrder.getOrderNo()).eq(MerchantInsuranceItem::getMerchantOrderNoRelate, merchantInsuranceOrder.getMerchantInsuranceOrderNo()).eq(MerchantInsuranceItem::getLogicalDelete, 0));
                log.info("koala subscription merchantInsuranceOrder : {}, merchantInsuranceItemList : {}", JSON.toJSONString(merchantInsuranceOrder), JSON.toJSONString(merchantInsuranceItemList));
                this.insuranceDomain.koalaSubscription(merchantInsuranceOrder, merchantInsuranceItemList);
                log.info("Topic_Order_Koala consumer success, traceId:{}", ProductContextHolder.getProductContext().getTraceId());
            }
        } catch (Exception e) {
            // The exception is not rethrown, so RocketMQ sees a normal return and treats the
            // message as consumed. A failed subscription is therefore not retried by this
            // listener.
            log.error("Topic_Order_Koala consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
        }

    }
}
