/*
 * Consumes PaymentNotification messages from Topic_Order_TripAdd. For payments that are not
 * after-sale, it forwards the matching paid TripAdd SMS insurance order and its items to
 * insuranceDomain.tripAddOrder. The steps run in a fixed order: select candidate insurance orders,
 * pick the main order (and, for a bundle, the in-funnel order number), load that order's items,
 * then call the domain. An empty match list ends processing quietly, while any exception is
 * wrapped in a RuntimeException and rethrown.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import cn.hutool.core.collection.CollectionUtil;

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
import java.util.stream.Collectors;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TripAdd订单sms支付成功MQ消费者
 */
@Component
@RocketMQMessageListener(
        topic = "Topic_Order_TripAdd", // 订阅的订单消息主题
        consumerGroup = "tripAdd-order-consumer",
        consumeMode = ConsumeMode.ORDERLY,
        maxReconsumeTimes = 16
)
public class TripAddOrderConsumer implements RocketMQListener<PaymentNotification> {
    private static final Logger log = LoggerFactory.getLogger(TripAddOrderConsumer.class);

    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;
    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    @Autowired
    private InsuranceDomain insuranceDomain;

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        try {
            log.info("Topic_Order_TripAdd consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification),
                    ProductContextHolder.getProductContext().getTraceId());
            // After-sale notifications return at once, before any database work.
            if (paymentNotification.getAfterSale()) {
                log.info("tripadd SMS after sale no processing !");
                return;
            }
            // Each candidate must share the order number and be an SMS product from the TripAdd
            // provider, in the payment-success supplier status, with logical-delete flag 0. A
            // notification that finds the order in any other status therefore matches nothing.
            List<MerchantInsuranceOrder> merchantInsuranceOrderList = merchantInsuranceOrderMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceOrder>()
                    .eq(MerchantInsuranceOrder::getOrderNo, paymentNotification.getOrderNo())
                    .eq(MerchantInsuranceOrder::getProduct, "SMS")
                    .eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.TripAdd.getType())
                    .eq(MerchantInsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                    .eq(MerchantInsuranceOrder::getLogicalDelete, 0));

            // With no match the method returns normally, so the message is not retried.
            if (CollectionUtil.isNotEmpty(merchantInsuranceOrderList)) {
                boolean isBundle = false;
                String inFunnelOrderNo = "";
                MerchantInsuranceOrder merchantInsuranceOrder;
                // Exactly two rows mean a bundle: the row flagged isAncillaryBundle 1 becomes the
                // main order and the row flagged 0 supplies inFunnelOrderNo. E.g. rows [A flag 0,
                // insurance no I1; B flag 1] give main order B, inFunnelOrderNo I1, isBundle true;
                // if both rows share a flag, one filter is empty, get(0) throws and the exception
                // is rethrown below.
                if (merchantInsuranceOrderList.size() == 2) {
                    log.info("bundleExistInFunnelInsurance SMS, OrderNo:{}", paymentNotification.getOrderNo());
                    isBundle = true;
                    List<MerchantInsuranceOrder> bundleMerchantInsuranceOrderList = merchantInsuranceOrderList.stream().filter(insuranceOrder -> insuranceOrder.getIsAncillaryBundle() == 1).collect(Collectors.toList());
                    merchantInsuranceOrder = bundleMerchantInsuranceOrderList.get(0);
                    List<MerchantInsuranceOrder> inFunnelMerchantInsuranceOrderList = merchantInsuranceOrderList.stream().filter(insuranceOrder -> insuranceOrder.getIsAncillaryBundle() == 0).collect(Collectors.toList());
                    inFunnelOrderNo = inFunnelMerchantInsuranceOrderList.get(0).getInsuranceOrderNo();
                } else {
                    // One row, or three or more, takes the first row as the query returned it,
                    // with isBundle false and inFunnelOrderNo empty.
                    merchantInsuranceOrder = merchantInsuranceOrderList.get(0);
                }
                // Items are tied to the chosen order by both its order number and its merchant
                // insurance order number, so in a bundle only the bundle row's items load; an
                // empty list is passed on as is.
                List<MerchantInsuranceItem> merchantInsuranceItemList = merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>()
                        .eq(MerchantInsuranceItem::getMerchantOrderNo, merchantInsuranceOrder.getOrderNo())
                        .eq(MerchantInsuranceItem::getMerchantOrderNoRelate, merchantInsuranceOrder.getMerchantInsuranceOrderNo())
                        .eq(MerchantInsuranceItem::getLogicalDelete, 0));

                log.info("tripAdd order merchantInsuranceOrder : {}, merchantInsuranceItemList : {}", JSON.toJSONString(merchantInsuranceOrder), JSON.toJSONString(merchantInsuranceItemList));

                // The literal "SMS" matches the product filter used in the query above.
                insuranceDomain.tripAddOrder(merchantInsuranceOrder, merchantInsuranceItemList, isBundle, inFunnelOrderNo, "SMS");
                log.info("Topic_Order_TripAdd consumer success, traceId:{}", ProductContextHolder.getProductContext().getTraceId());

            }
        } catch (Exception e) {
            // The exception is logged and handed back to the listener container, so a failed
            // message is retried.
            log.error("Topic_Order_TripAdd consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            throw new RuntimeException(e);
        }
    }
}
