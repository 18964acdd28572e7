/*
 * Handles payment notifications for baggage orders, delivered in order per queue, and hands the
 * paid baggage items to the supplier ordering flow. It uses the notification's after-sale flag to
 * choose one of two join queries. Each query joins baggage items to their baggage order and copies
 * the order's provider, supplier order number, currency and after-sale flag onto the item. Only
 * items that are not logically deleted and whose order is in the payment-success status are kept.
 * A non-empty result is wrapped in a BaggageMessage with the current product context and passed to
 * baggageDomain.baggageSupplierOrder.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.github.yulichang.interfaces.MPJBaseJoin;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantBaggageItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.BaggageDomain;
import com.pribedor.flight.reservation.domain.message.BaggageMessage;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;

import java.io.Serializable;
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
 * ORDERLY mode makes messages from the same queue be consumed one at a time. A thrown exception
 * makes the message be retried, up to 16 times.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_Baggage", consumerGroup = "baggage-order-consumer", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class BaggageSecondOrderConsumer implements RocketMQListener<PaymentNotification> {

    /**
     * Each log line also records the trace id from the current product context so entries can be
     * correlated.
     */
    private Logger logger = LoggerFactory.getLogger(BaggageSecondOrderConsumer.class);

    /**
     * Set through the constructor; it performs the supplier ordering for the items this consumer
     * loads.
     */
    private final BaggageDomain baggageDomain;

    /**
     * Field-injected by Spring after construction, so it is only available once the bean is fully
     * initialised, before any message arrives.
     */
    @Autowired
    private MerchantBaggageItemMapper merchantBaggageItemMapper;

    public BaggageSecondOrderConsumer(BaggageDomain baggageDomain) {
        this.baggageDomain = baggageDomain;
    }

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        logger.info("Topic_Order_Baggage consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification), ProductContextHolder.getProductContext().getTraceId());

        try {
            //根据是否售后选择查询条件
            Boolean afterSale = paymentNotification.getAfterSale();
            // Each item carries supplier, supplier order number, currency and after-sale values
            // aliased from the joined baggage order.
            List<MerchantBaggageItem> merchantBaggageItems;
            // After-sale (second) orders match the notification's bizOrderNo against the item's
            // baggage order number and require isAfterSale = 1. Because the where clause tests
            // columns of the joined order, items with no matching order are dropped, so this left
            // join behaves like an inner join.
            if (afterSale) {
                logger.info("AfterSale Baggage consumer start......,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                //根据订单号、订单状态查询二次下单的订单
                merchantBaggageItems = merchantBaggageItemMapper.selectJoinList(MerchantBaggageItem.class, new MPJLambdaWrapper<MerchantBaggageItem>()
                        .selectAll(MerchantBaggageItem.class)
                        .selectAs(MerchantBaggageOrder::getProvider, MerchantBaggageItem::getSupplier)
                        .selectAs(MerchantBaggageOrder::getMerchantBaggageOrderNo, MerchantBaggageItem::getSupplierOrderNo)
                        .selectAs(MerchantBaggageOrder::getCurrency,MerchantBaggageItem::getCurrency)
                        .selectAs(MerchantBaggageOrder::getIsAfterSale,MerchantBaggageItem::getIsAfterSale)
                        .leftJoin(MerchantBaggageOrder.class, MerchantBaggageOrder::getBaggageOrderNo, MerchantBaggageItem::getMerchantBaggageOrderNo)
                        .eq(MerchantBaggageItem::getMerchantBaggageOrderNo, paymentNotification.getBizOrderNo())
                        .eq(MerchantBaggageItem::getLogicalDelete, 0)
                        .eq(MerchantBaggageOrder::getIsAfterSale, 1)
                        .eq(MerchantBaggageOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()));
            } else {
                //根据订单号、订单状态查询一次下单的订单
                logger.info("PreSale Baggage consumer start......,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                // Pre-sale orders match the notification's orderNo against the item's merchant
                // order number instead, and require isAfterSale = 0.
                merchantBaggageItems = merchantBaggageItemMapper.selectJoinList(MerchantBaggageItem.class, new MPJLambdaWrapper<MerchantBaggageItem>()
                        .selectAll(MerchantBaggageItem.class)
                        .selectAs(MerchantBaggageOrder::getProvider, MerchantBaggageItem::getSupplier)
                        .selectAs(MerchantBaggageOrder::getMerchantBaggageOrderNo, MerchantBaggageItem::getSupplierOrderNo)
                        .selectAs(MerchantBaggageOrder::getCurrency,MerchantBaggageItem::getCurrency)
                        .selectAs(MerchantBaggageOrder::getIsAfterSale,MerchantBaggageItem::getIsAfterSale)
                        .leftJoin(MerchantBaggageOrder.class, MerchantBaggageOrder::getBaggageOrderNo, MerchantBaggageItem::getMerchantBaggageOrderNo)
                        .eq(MerchantBaggageItem::getMerchantOrderNo, paymentNotification.getOrderNo())
                        .eq(MerchantBaggageItem::getLogicalDelete, 0)
                        .eq(MerchantBaggageOrder::getIsAfterSale, 0)
                        .eq(MerchantBaggageOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()));
            }
            //调用baggageDomain的baggageSupplierOrder方法下单
            if (CollectionUtils.isNotEmpty(merchantBaggageItems)) {
                // An empty or null result skips this block, so the message is consumed without
                // placing any supplier order.
                BaggageMessage baggageMessage = new BaggageMessage();
                baggageMessage.setMerchantBaggageItems(merchantBaggageItems);
                // Carries the current product context, including the trace id, so the downstream
                // ordering can log under the same context.
                baggageMessage.setProductContext(ProductContextHolder.getProductContext());
                // Always false on this path.
                baggageMessage.setFollowOrder(false);
                logger.info("Topic_Order_Baggage send message:{},traceId:{}", JSON.toJSONString(baggageMessage), ProductContextHolder.getProductContext().getTraceId());
                // Any exception thrown here reaches the catch below and causes the message to be
                // retried.
                baggageDomain.baggageSupplierOrder(baggageMessage);
            }
        } catch (Exception e) {
            // Every exception is logged and rethrown, so the message is not counted as consumed
            // and is redelivered.
            logger.error("Topic_Order_Baggage consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            throw new RuntimeException(e);
        }
    }

}
