/*
 * Consumes payment notifications from a RocketMQ topic and places the matching paid VLG ancillary
 * order with the TripAdd provider, skipping after-sale notifications. It reads the paid,
 * non-deleted VLG TripAdd extra orders for the notified order number and picks the row to send,
 * which is the bundle row when two rows exist. It then loads that row's item rows and hands both
 * to ExtraDomain.tripAddOrder, together with the bundle flag and the paired single-product order
 * number. No state is kept between messages beyond the injected mappers and domain object.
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
 * ORDERLY mode hands messages from one queue to this listener one at a time in sequence, and
 * maxReconsumeTimes caps how many times a failed message is redelivered at 16.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_TripAdd_VLG", consumerGroup = "tripAdd-order-VLG-consumer", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class TripAddOrderVLGConsumer implements RocketMQListener<PaymentNotification> {

    private static final Logger log = LoggerFactory.getLogger(TripAddOrderVLGConsumer.class);


    @Autowired
    private MerchantExtraOrderMapper merchantExtraOrderMapper;
    @Autowired
    private MerchantExtraItemMapper merchantExtraItemMapper;


    /**
     * Performs the provider order call; only tripAddOrder is used here, after both queries have
     * run.
     */
    @Autowired
    private ExtraDomain extraDomain;

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        // Any exception is logged and rethrown, so RocketMQ does not treat the message as
        // consumed and delivers it again.
        try {

            log.info("Topic_Order_TripAdd_VLG consumer time:{} msg is {} ,traceId:{}",
                    LocalDateTime.now(), JSON.toJSONString(paymentNotification), ProductContextHolder.getProductContext().getTraceId());
            //售后不处理
            if (paymentNotification.getAfterSale()) {
                // Returning normally here lets the message count as consumed without any database
                // read.
                log.info("tripadd VLG after sale no processing !");
                return;
            }

            //查询出需要处理的订单
            List<MerchantExtraOrder> merchantExtraOrderList = merchantExtraOrderMapper.selectList(
                    new LambdaQueryWrapper<MerchantExtraOrder>()
                            .eq(MerchantExtraOrder::getOrderNo, paymentNotification.getOrderNo())
                            .eq(MerchantExtraOrder::getExtraType, "VLG")
                            .eq(MerchantExtraOrder::getProvider, InsuranceProviderEnum.TripAdd.getType())
                            .eq(MerchantExtraOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                            .eq(MerchantExtraOrder::getLogicalDelete, 0)
            );
            // When no row matches the filters, the method ends normally and the message is
            // acknowledged with no provider call.
            if (CollectionUtil.isNotEmpty(merchantExtraOrderList)) {
                // Only a list of exactly two rows is handled as a bundle; a single row, or three
                // or more, takes whichever row the query returned first.
                MerchantExtraOrder merchantExtraOrder;
                //捆绑处理
                boolean isBundle = false;
                // Stays empty for non-bundle orders and is passed to tripAddOrder as is.
                String inFunnelOrderNo = "";
                //是否存在捆绑商品,单体商品为1订单,捆绑商品为2订单
                if (merchantExtraOrderList.size() == 2) {
                    log.info("bundleExistInFunnelExtra VLG, OrderNo:{}", paymentNotification.getOrderNo());
                    isBundle = true;
                    //捆绑商品订单
                    List<MerchantExtraOrder> bundleMerchantExtraOrderList = merchantExtraOrderList.stream()
                            .filter(extraOrder -> extraOrder.getIsAncillaryBundle() == 1)
                            .collect(Collectors.toList());
                    // Throws if neither row has isAncillaryBundle 1, which the catch below
                    // logs and rethrows.
                    merchantExtraOrder = bundleMerchantExtraOrderList.get(0);
                    // 订单关联的单体商品订单
                    List<MerchantExtraOrder> inFunnelMerchantExtraOrderList = merchantExtraOrderList.stream()
                            .filter(extraOrder -> extraOrder.getIsAncillaryBundle() == 0)
                            .collect(Collectors.toList());
                    // Example: rows A (isAncillaryBundle 1) and B (isAncillaryBundle 0) give
                    // merchantExtraOrder A and inFunnelOrderNo B's extra order number; if both
                    // rows carry 1, this get(0) throws instead.
                    inFunnelOrderNo = inFunnelMerchantExtraOrderList.get(0).getExtraOrderNo();
                } else {
                    //非捆绑商品
                    merchantExtraOrder = merchantExtraOrderList.get(0);
                }

                // Items are matched on both the parent order number and the chosen row's merchant
                // extra order number, so for a bundle only the bundle row's items are loaded, not
                // the single-product row's.
                List<MerchantExtraItem> merchantExtraItemList = merchantExtraItemMapper.selectList(
                        new LambdaQueryWrapper<MerchantExtraItem>()
                                .eq(MerchantExtraItem::getOrderNo, merchantExtraOrder.getOrderNo())
                                .eq(MerchantExtraItem::getMerchantOrderNoRelate, merchantExtraOrder.getMerchantExtraOrderNo())
                                .eq(MerchantExtraItem::getLogicalDelete, 0)
                );
                log.info("tripAdd order merchantExtraOrder : {}, merchantExtraItemList : {}"
                        , JSON.toJSONString(merchantExtraOrder), JSON.toJSONString(merchantExtraItemList));
                // The "VLG" type passed here matches the extra type used in the order query above.
                extraDomain.tripAddOrder(merchantExtraOrder, merchantExtraItemList, isBundle, inFunnelOrderNo, "VLG");
                log.info("Topic_Order_TripAdd_VLG consumer success, traceId:{}", ProductContextHolder.getProductContext().getTraceId());
            }

        } catch (Exception e) {
            // The trace id is read again from the product context so that the failure can be tied
            // to the log line written on arrival.
            log.error("Topic_Order_TripAdd_VLG consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            throw new RuntimeException(e);
        }
    }
}
