/*
 * Consumes payment notifications from the check-in and seat topic, one queue at a time in order,
 * and turns each into a single CheckInAndSeatMessage for CheckinSeatDomain to place supplier
 * orders. onMessage first selects the paid merchant check-in and seat items: by business order
 * number with the after-sale flag 1 for after-sale payments, or by order number with the flag 0
 * otherwise. For a pre-sale order that has exactly two check-in and seat orders, it may drop the
 * check-in items of the order that is not a bundle. It then reads the order's flights and segments
 * into one routing that every supplier shares, and sends the items with it. When no items match,
 * nothing is sent.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.dao.OrderFlightMapper;
import com.pribedor.flight.reservation.dao.OrderSegmentMapper;
import com.pribedor.flight.reservation.domain.ancillary.CheckinSeatDomain;
import com.pribedor.flight.reservation.domain.ancillary.CheckinSeatDomainRepository;
import com.pribedor.flight.reservation.domain.message.CheckInAndSeatMessage;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Orderly consumption: an exception thrown from onMessage makes the message be consumed again, up
 * to maxReconsumeTimes.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_CheckInSeat", consumerGroup = "checkInSeat-order-consumer", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class CheckInSeanSecondOrderConsumer implements RocketMQListener<PaymentNotification> {
    private Logger logger = LoggerFactory.getLogger(CheckInSeanSecondOrderConsumer.class);
    /**
     * Set through the constructor; its checkInSeatSupplierOrder call is the only place the built
     * message goes.
     */
    private final CheckinSeatDomain checkinSeatDomain;

    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;
    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;
    @Autowired
    private OrderFlightMapper orderFlightMapper;
    @Autowired
    private OrderSegmentMapper orderSegmentMapper;


    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        logger.info("Topic_Order_CheckInSeat consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification), ProductContextHolder.getProductContext().getTraceId());
        try {
            // Unboxed by the if below. A null flag throws there, the catch logs and rethrows it
            // and nothing is sent.
            Boolean afterSale = paymentNotification.getAfterSale();
            // These defaults are what go out for after-sale payments, and for pre-sale ones unless
            // the two-order branch below changes them.
            List<MerchantCheckinSeatItem> merchantCheckinSeatItems = null;
            boolean bundleExistCheckin = false;
            String bundleExistCheckinOrderNo = null;
            if (afterSale) {
                logger.info("AfterSale CheckInSeat consumer start......,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                // Items are matched by their own merchant order number against bizOrderNo and must
                // not be logically deleted. The parent merchant order, joined through
                // merchantOrderNoRelate, must be after-sale and in the payment-success supplier
                // status, and its provider and currency are copied onto each item's supplier and
                // currency.
                merchantCheckinSeatItems = merchantCheckinSeatItemMapper.selectJoinList(MerchantCheckinSeatItem.class, new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                        .selectAll(MerchantCheckinSeatItem.class)
                        .selectAs(MerchantCheckinSeatOrder::getProvider, MerchantCheckinSeatItem::getSupplier)
                        .selectAs(MerchantCheckinSeatOrder::getCurrency, MerchantCheckinSeatItem::getCurrency)
                        .leftJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                        .eq(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, paymentNotification.getBizOrderNo())
                        .eq(MerchantCheckinSeatItem::getLogicalDelete, 0)
                        .eq(MerchantCheckinSeatOrder::getIsAfterSale, 1)
                        .eq(MerchantCheckinSeatOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()));

            } else {
                logger.info("PreSale CheckInSeat consumer start......,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                // Same join as the after-sale query, but it filters by the platform order number,
                // needs a parent that is not after-sale, and also copies providerNo onto the item.
                merchantCheckinSeatItems = merchantCheckinSeatItemMapper.selectJoinList(MerchantCheckinSeatItem.class, new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                        .selectAll(MerchantCheckinSeatItem.class)
                        .selectAs(MerchantCheckinSeatOrder::getProvider, MerchantCheckinSeatItem::getSupplier)
                        .selectAs(MerchantCheckinSeatOrder::getCurrency, MerchantCheckinSeatItem::getCurrency)
                        .selectAs(MerchantCheckinSeatOrder::getProviderNo, MerchantCheckinSeatItem::getProviderNo)
                        .leftJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                        .eq(MerchantCheckinSeatItem::getOrderNo, paymentNotification.getOrderNo())
                        .eq(MerchantCheckinSeatItem::getLogicalDelete, 0)
                        .eq(MerchantCheckinSeatOrder::getIsAfterSale, 0)
                        .eq(MerchantCheckinSeatOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()));
                // The platform check-in and seat orders of the same order show whether a bundled
                // order and a standalone order exist side by side.
                List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getOrderNo, paymentNotification.getOrderNo())
                        .eq(CheckinSeatOrder::getLogicalDelete, 0));

                // Only a count of exactly two starts the bundle handling. With one or three orders
                // the items are left as queried and bundleExistCheckin stays false.
                if (CollectionUtil.isNotEmpty(checkinSeatOrderList) && checkinSeatOrderList.size() == 2) {
                    List<CheckinSeatOrder> noBundleCheckinSeatOrder = checkinSeatOrderList.stream().filter(checkinSeatOrder -> checkinSeatOrder.getIsAncillaryBundle() == 0).collect(Collectors.toList());
                    // If neither order has isAncillaryBundle 0, get(0) throws, and the catch
                    // rethrows it.
                    bundleExistCheckinOrderNo = noBundleCheckinSeatOrder.get(0).getCheckinSeatOrderNo();

                    // Distinct merchant order numbers among the check-in items (type 1). Check-in
                    // items under orders A and B give a size of 2 and set the flag; check-in items
                    // only under A give 1, so nothing is removed.
                    Set<String> merchantCheckinSeatOrderNos = merchantCheckinSeatItems.stream().filter(item -> item.getCheckinSeatItemType() == 1).map(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo).collect(Collectors.toSet());
                    if (merchantCheckinSeatOrderNos.size() > 1) {
                        bundleExistCheckin = true;
                    }
                    logger.info("bundleExistInFunnelOrder Checkin, OrderNo:{}", paymentNotification.getOrderNo());

                    // Uses the same filter as noBundleCheckinSeatOrder, so it finds the same
                    // non-bundle order.
                    Optional<CheckinSeatOrder> first = checkinSeatOrderList.stream()
                            .filter(checkinSeatOrder -> checkinSeatOrder.getIsAncillaryBundle() == 0)
                            .findFirst();
                    if (bundleExistCheckin && first.isPresent()) {
                        // Only the check-in items (type 1) whose merchant order number equals the
                        // non-bundle order's number are removed. For items A/type 1, A/type 2 and
                        // B/type 1 with non-bundle order A, the items A/type 2 and B/type 1
                        // remain.
                        merchantCheckinSeatItems.removeIf(item -> StrUtil.equals(first.get().getCheckinSeatOrderNo(), item.getMerchantCheckinSeatOrderNo()) && item.getCheckinSeatItemType() == 1);
                    }

                    logger.info("bundleExistCheckin merchantCheckinSeatItems :{}", JSON.toJSONString(merchantCheckinSeatItems));
                }
            }
            // An empty or null item list ends the call normally, so the message counts as consumed
            // without sending anything.
            if (CollectionUtils.isNotEmpty(merchantCheckinSeatItems)) {
                CheckInAndSeatMessage checkInAndSeatMessage = new CheckInAndSeatMessage();
                checkInAndSeatMessage.setMerchantCheckinSeatItems(merchantCheckinSeatItems);
                // One Routing, filled from all of the order's flights, is later shared by every
                // supplier.
                Map<String, Routing> supplierRoutingMap = new HashMap<>();
                Routing routingDetail = new Routing();
                List<ProSegment> fromSegments = new ArrayList<>();
                List<ProSegment> retSegments = new ArrayList<>();
                // Flights are always looked up by the notification's order number, also on the
                // after-sale path, where the items were selected by bizOrderNo.
                List<OrderFlight> orderFlightList = orderFlightMapper.selectList(new LambdaQueryWrapper<OrderFlight>()
                        .eq(OrderFlight::getOrderNo, paymentNotification.getOrderNo()));
                // One-way flights and round-trip flights with sequence 1 are converted into
                // fromSegments, and round-trip sequence 2 into retSegments. Any other trip type or
                // sequence is skipped, which leaves that side of the routing unset.
                orderFlightList.stream().forEach(orderFlight -> {
                    if (StringUtils.equals("one way", orderFlight.getTripType())) {
                        List<OrderSegment> orderSegmentList = orderSegmentMapper.selectList(new LambdaQueryWrapper<OrderSegment>()
                                .eq(OrderSegment::getFlightId, orderFlight.getFlightId()));
                        // The converter fills the list it is passed, so every outbound flight
                        // writes into the same fromSegments.
                        CheckinSeatDomainRepository.orderSegment2ProSegment(orderSegmentList, fromSegments);
                        routingDetail.setFromSegments(fromSegments);
                    } else if (StringUtils.equals("round trip", orderFlight.getTripType())) {
                        if (1 == orderFlight.getFlightSequence()) {
                            List<OrderSegment> orderSegmentList = orderSegmentMapper.selectList(new LambdaQueryWrapper<OrderSegment>()
                                    .eq(OrderSegment::getFlightId, orderFlight.getFlightId()));
                            CheckinSeatDomainRepository.orderSegment2ProSegment(orderSegmentList, fromSegments);
                            routingDetail.setFromSegments(fromSegments);
                        } else if (2 == orderFlight.getFlightSequence()) {
                            List<OrderSegment> orderSegmentList = orderSegmentMapper.selectList(new LambdaQueryWrapper<OrderSegment>()
                                    .eq(OrderSegment::getFlightId, orderFlight.getFlightId()));
                            CheckinSeatDomainRepository.orderSegment2ProSegment(orderSegmentList, retSegments);
                            routingDetail.setRetSegments(retSegments);
                        }
                    }
                });
                // Grouping only yields the distinct suppliers, and all of them map to the same
                // routingDetail instance. An item with a null supplier makes groupingBy throw,
                // which the catch logs and rethrows.
                merchantCheckinSeatItems.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getSupplier)).forEach((key, value) -> {
                    supplierRoutingMap.put(key, routingDetail);
                });
                checkInAndSeatMessage.setSupplierRouting(supplierRoutingMap);
                // The current product context travels with the message, so the downstream domain
                // sees the same trace id.
                checkInAndSeatMessage.setProductContext(ProductContextHolder.getProductContext());
                // This log runs before the after-sale and bundle fields are set, so the logged
                // JSON does not show those three values.
                logger.info("Topic_Order_CheckInSeat send message:{},traceId:{}", JSON.toJSONString(checkInAndSeatMessage), ProductContextHolder.getProductContext().getTraceId());
                // The boolean is sent as the string "1" or "0".
                checkInAndSeatMessage.setIsAfterSale(afterSale ? "1" : "0");
                checkInAndSeatMessage.setBundleExistCheckin(bundleExistCheckin);
                checkInAndSeatMessage.setBundleExistCheckinOrderNo(bundleExistCheckinOrderNo);
                // An exception thrown here reaches the catch below, so a supplier-order failure
                // also leads to redelivery.
                checkinSeatDomain.checkInSeatSupplierOrder(checkInAndSeatMessage);

            }
        } catch (Exception e) {
            // Every failure is logged and rethrown, so the message is not counted as consumed and
            // is redelivered.
            logger.error("Topic_Order_CheckInSeat consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the domain is injected through the constructor; the mappers are field-injected after
     * construction.
     */
    public CheckInSeanSecondOrderConsumer(CheckinSeatDomain checkinSeatDomain) {
        this.checkinSeatDomain = checkinSeatDomain;
    }
}
