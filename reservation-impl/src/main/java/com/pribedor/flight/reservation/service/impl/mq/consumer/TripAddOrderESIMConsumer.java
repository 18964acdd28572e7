/*
 * Handles paid eSIM extras for Topic_Order_TripAdd_ESIM, following the same steps as the SMS
 * insurance consumer but on MerchantExtraOrder and MerchantExtraItem rows. After-sale
 * notifications are skipped. Paid TripAdd eSIM extra orders for the notified order number are
 * loaded, a main order is chosen, and its items are fetched. Then extraDomain.tripAddOrder
 * receives the order, items, bundle flag, in-funnel extra order number and the "eSIM" type.
 * Exceptions are wrapped and rethrown; the listener allows up to 16 reconsume attempts.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantExtraItemMapper;
import com.pribedor.flight.reservation.dao.MerchantExtraOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.ExtraDomain;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TripAdd订单eSIM支付成功MQ消费者
 */
@Component
@RocketMQMessageListener(
        topic = "Topic_Order_TripAdd_ESIM", // 订阅的订单消息主题
        consumerGroup = "tripAdd-order-ESIM-consumer",
        consumeMode = ConsumeMode.ORDERLY,
        maxReconsumeTimes = 16
)
public class TripAddOrderESIMConsumer implements RocketMQListener<PaymentNotification> {
    private static final Logger log = LoggerFactory.getLogger(TripAddOrderESIMConsumer.class);

    @Autowired
    private MerchantExtraOrderMapper merchantExtraOrderMapper;
    @Autowired
    private MerchantExtraItemMapper merchantExtraItemMapper;

    @Autowired
    private ExtraDomain extraDomain;

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        try {
            log.info("Topic_Order_TripAdd_ESIM consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification)
            , ProductContextHolder.getProductContext().getTraceId());
            // An after-sale notification needs no eSIM handling and is acknowledged without
            // touching the database.
            if (paymentNotification.getAfterSale()) {
                log.info("tripadd ESIM after sale no processing !");
                return;
            }
            // Rows qualify only with extra type "eSIM", the TripAdd provider type (taken from
            // InsuranceProviderEnum), the payment-success supplier status code and logical-delete
            // flag 0. An eSIM already moved past that status is not picked up again.
            List<MerchantExtraOrder> merchantExtraOrderList = merchantExtraOrderMapper.selectList(new LambdaQueryWrapper<MerchantExtraOrder>()
                    .eq(MerchantExtraOrder::getOrderNo, paymentNotification.getOrderNo())
                    .eq(MerchantExtraOrder::getExtraType, "eSIM")
                    .eq(MerchantExtraOrder::getProvider, InsuranceProviderEnum.TripAdd.getType())
                    .eq(MerchantExtraOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                    .eq(MerchantExtraOrder::getLogicalDelete, 0));

            // No qualifying extra order means nothing to forward; returning normally acknowledges
            // the message.
            if (CollectionUtil.isNotEmpty(merchantExtraOrderList)) {
                boolean isBundle = false;
                String inFunnelOrderNo = "";
                MerchantExtraOrder merchantExtraOrder;
                // Two rows are read as a bundled extra plus an in-funnel one. E.g. [X flag 1; Y
                // flag 0, extra no E7] sends X as the order with inFunnelOrderNo E7 and isBundle
                // true. Two rows with the same flag leave one filtered list empty, so get(0)
                // throws into the catch.
                if (merchantExtraOrderList.size() == 2) {
                    log.info("bundleExistInFunnelExtra ESIM, OrderNo:{}", paymentNotification.getOrderNo());
                    isBundle = true;
                    List<MerchantExtraOrder> bundleMerchantExtraOrderList = merchantExtraOrderList.stream().filter(extraOrder -> extraOrder.getIsAncillaryBundle() == 1).collect(Collectors.toList());
                    merchantExtraOrder = bundleMerchantExtraOrderList.get(0);
                    List<MerchantExtraOrder> inFunnelMerchantExtraOrderList = merchantExtraOrderList.stream().filter(extraOrder -> extraOrder.getIsAncillaryBundle() == 0).collect(Collectors.toList());
                    inFunnelOrderNo = inFunnelMerchantExtraOrderList.get(0).getExtraOrderNo();
                } else {
                    // Any count other than two uses the first returned row and leaves the bundle
                    // fields at false and "".
                    merchantExtraOrder = merchantExtraOrderList.get(0);
                }
                // The item filter uses the order number together with the merchant extra order
                // number, so items of the other row in a bundle are excluded.
                List<MerchantExtraItem> merchantExtraItemList = merchantExtraItemMapper.selectList(new LambdaQueryWrapper<MerchantExtraItem>()
                        .eq(MerchantExtraItem::getOrderNo, merchantExtraOrder.getOrderNo())
                        .eq(MerchantExtraItem::getMerchantOrderNoRelate, merchantExtraOrder.getMerchantExtraOrderNo())
                        .eq(MerchantExtraItem::getLogicalDelete, 0));

                log.info("tripAdd order merchantExtraOrder : {}, merchantExtraItemList : {}", JSON.toJSONString(merchantExtraOrder), JSON.toJSONString(merchantExtraItemList));

                // The type literal "eSIM" matches the extraType filter above.
                extraDomain.tripAddOrder(merchantExtraOrder, merchantExtraItemList, isBundle, inFunnelOrderNo, "eSIM");
                log.info("Topic_Order_TripAdd_ESIM consumer success, traceId:{}", ProductContextHolder.getProductContext().getTraceId());

            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so the listener container retries the message.
            log.error("Topic_Order_TripAdd_ESIM consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            throw new RuntimeException(e);
        }
    }
}
