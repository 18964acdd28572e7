/*
 * Consumes seat-selection callback messages and, once the provider reports fulfilment completed,
 * writes seat results onto merchant seat items and then rolls the ISSUED status up to the merchant
 * order and on to the customer check-in seat order. The message JSON is parsed into a trip. Its
 * passengers are indexed so that each fulfilled seat order can be matched to a merchant item by
 * segment id and by the passenger id held in the passenger metadata. Matched items are updated one
 * by one, and the items are then read again so the completion check sees the statuses just
 * written. Any exception is rethrown, which makes the orderly consumer retry the message.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.enums.GordianStatusEnum;
import com.pribedor.provider.aggregator.model.enums.SearchTypeEnum;
import com.pribedor.provider.aggregator.model.gordian.Journey;
import com.pribedor.provider.aggregator.model.gordian.Order;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.Segment;
import com.pribedor.provider.aggregator.model.gordian.Trip;
import com.pribedor.provider.aggregator.model.gordian.request.GordianCallbackRequest;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Orderly mode handles the messages of one queue one after another, and maxReconsumeTimes allows a
 * failed message to be redelivered up to 16 times.
 */
@Slf4j
@Component
@RocketMQMessageListener(topic = "gordian_callback_topic", consumerGroup = "gordian_callback_topic_group", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class GordianCallbackConsumer implements RocketMQListener<String> {

    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;
    @Autowired
    private ICheckinSeatOrderItemService checkinSeatOrderItemService;
    @Autowired
    private IMerchantCheckinSeatItemService merchantCheckinSeatItemService;
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;

    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;

    /**
     * With check = false the application can start even when no provider of this Dubbo service is
     * available yet; a missing provider shows up only when the service is first called.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    @Override
    public void onMessage(String message) {
        log.info("GordianCallbackConsumer consumer time:{} msg is {} ", LocalDateTime.now(), message);
        try {
            // fastjson maps the raw message onto the request type; a malformed string throws and
            // ends in the catch block below.
            GordianCallbackRequest gordianCallbackRequest = JSON.parseObject(message, GordianCallbackRequest.class);
            Trip trip = gordianCallbackRequest.getTrip();
            if (trip == null) {
                log.info("GordianCallbackConsumer consumer return trip is null:{}", message);
                return;
            }
            // Events other than fulfilment completed are logged and acknowledged without touching
            // any record.
            if (!StringUtils.equals(gordianCallbackRequest.getEvent(), GordianStatusEnum.FULFILLMENT_COMPLETED.getName()) ) {
                log.info("GordianCallbackConsumer fulfill not FULFILLMENT_COMPLETED tripId:{}，event：{}", gordianCallbackRequest.getTrip().getTripId(), gordianCallbackRequest.getEvent());
                return;
            }
            List<Journey> journeys = trip.getJourneys();
            Map<String, Segment> segmentMap = journeys.stream().flatMap(journey -> journey.getSegments().stream())
                    .collect(Collectors.toMap(segmentK -> segmentK.getSegmentId().replaceAll("-", ""), segmentV -> segmentV));

            // Maps each provider passenger id to the passenger id carried in its metadata, which
            // is the form used as passenger number in the item index below; a repeated provider id
            // makes toMap throw, and the message is retried.
            Map<String, String> passengerIdMap = trip.getPassengers().stream().collect(Collectors.toMap(Passenger::getPassengerId, passengerValue -> (String) passengerValue.getMetadata().get("passengerId")));

            // Only orders whose product type equals the seat search-type key are processed, and
            // other orders in the trip are ignored.
            Map<String, Order> orders = trip.getOrders();
            // 是座位售卖的情况
            List<Order> seatMapOrders = orders.values().stream().filter(order -> StringUtils.equals(order.getProductType(), SearchTypeEnum.SEAT.getKey())).collect(Collectors.toList());
            // With no seat orders the message is acknowledged without a log line.
            if (!CollectionUtils.isNotEmpty(seatMapOrders)) {
                return;
            }
            // Loads the merchant seat items whose merchant order carries this trip id as provider
            // number, and both the item and its order must have logicalDelete 0.
            List<MerchantCheckinSeatItem> merchantCheckinSeatGordianList = merchantCheckinSeatItemService.selectJoinList(MerchantCheckinSeatItem.class, new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                    .selectAll(MerchantCheckinSeatItem.class)
                    .innerJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                    .eq(MerchantCheckinSeatOrder::getProviderNo, trip.getTripId()).eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                    .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));



            // With no matching merchant items nothing is updated and the message is acknowledged.
            if (CollectionUtils.isEmpty(merchantCheckinSeatGordianList)) {
                log.info("GordianCallbackConsumer consumer merchantCheckinSeatGordianList is null tripId:{}", trip.getTripId());
                return;
            }
            // The index key is segment number, an underscore, then passenger number, for example
            // "ab12_P7". Two items with the same pair make toMap throw.
            Map<String, MerchantCheckinSeatItem> merchantCheckinSeatItemMapBySegAndPassenger = merchantCheckinSeatGordianList.stream().collect(Collectors.toMap(merchantCheckinSeatItemKey -> merchantCheckinSeatItemKey.getSegmentNo() + "_" + merchantCheckinSeatItemKey.getPassengerNo(), merchantCheckinSeatItemValue -> merchantCheckinSeatItemValue));

            for (Order seatMapOrder : seatMapOrders) {

                String status = seatMapOrder.getStatus();
                // Any status other than the literal "fulfilled" leaves the items untouched and
                // sends a DingDing alert, and the loop goes on to the next order. The alert text
                // uses the order number of the first loaded item whichever seat order failed.
                if (!StringUtils.equals(status, "fulfilled")) {
                    log.info("GordianCallbackConsumer consumer seatMapOrder status not fulfilled :{}", JSON.toJSONString(seatMapOrder));
                    boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Seat Selection for User Order: " + merchantCheckinSeatGordianList.get(0).getOrderNo());
                    log.info("GordianCallbackConsumer consumer seatMapOrder status not fulfilled tripId:{},钉钉报警发送 : {}  ", gordianCallbackRequest.getTrip().getTripId(),b);
                    continue;
                }
                ProductDetails productDetails = seatMapOrder.getProductDetails();

                // Hyphens are stripped from the segment id. For example, segment "ab-12" with
                // provider passenger "g1", whose metadata id is "P7", gives the key "ab12_P7".
                String gordianSegmentId = productDetails.getSegmentId().replaceAll("-", "");
                String gordianPassengerId = productDetails.getPassengerId();

                MerchantCheckinSeatItem merchantCheckinSeatItem = merchantCheckinSeatItemMapBySegAndPassenger.get(gordianSegmentId + "_" + passengerIdMap.get(gordianPassengerId));
                merchantCheckinSeatItem.setStatus(OrderStatusEnum.ISSUED.getSupplierOrderCode());
                // A null row becomes an empty string and a row of 12 becomes "12"; the column
                // follows the same rule.
                merchantCheckinSeatItem.setSeatMapRow( Optional.ofNullable(productDetails.getRow()).map(String::valueOf).orElse(""));
                merchantCheckinSeatItem.setSeatMapColumn(Optional.ofNullable(productDetails.getColumn()).map(String::valueOf).orElse(""));

                // Each matched item is written with its own update by primary key.
                merchantCheckinSeatItemService.updateById(merchantCheckinSeatItem);
            }

            // 再次查询商家订单和产品数量
            List<MerchantCheckinSeatItem> finalStateMerchantCheckinSeatGordianList = merchantCheckinSeatItemService.selectJoinList(MerchantCheckinSeatItem.class, new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                    .selectAll(MerchantCheckinSeatItem.class)
                    .innerJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                    .eq(MerchantCheckinSeatOrder::getProviderNo, trip.getTripId())
                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                    .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));

            // 如果都是ISSUED状态，说明gordian订单处理完毕，则认为 商家订单完成
            boolean allGordianIssuedStatus = finalStateMerchantCheckinSeatGordianList.stream().allMatch(s -> s.getStatus().equals(OrderStatusEnum.ISSUED.getSupplierOrderCode()));
            // Completion needs both conditions. The number of active items must equal the number
            // of seat orders in the callback, unfulfilled ones included, and every item must be
            // ISSUED. For example, 2 seat orders with 3 items never complete, even when all 3
            // items are ISSUED.
            if (seatMapOrders.size() == finalStateMerchantCheckinSeatGordianList.size() && allGordianIssuedStatus) {

                // 1、更新商家订单中状态为 ISSUED
                MerchantCheckinSeatItem merchantCheckinSeatItem = finalStateMerchantCheckinSeatGordianList.get(0);
                // The order number and merchant order number are taken from the first item, so the
                // update below sets to ISSUED the merchant order linked to that item.
                String orderNo = merchantCheckinSeatItem.getOrderNo();
                String merchantOrderNoRelate = merchantCheckinSeatItem.getMerchantOrderNoRelate();
                // The merchant order table takes the supplier order code of ISSUED, while the
                // customer order tables below take the product order code.
                merchantCheckinSeatOrderService.lambdaUpdate().set(MerchantCheckinSeatOrder::getStatus, OrderStatusEnum.ISSUED.getSupplierOrderCode()).eq(MerchantCheckinSeatOrder::getOrderNo, orderNo).eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, merchantOrderNoRelate).eq(MerchantCheckinSeatOrder::getLogicalDelete, 0).update();

                // This read runs after the update above, so the merchant order just marked counts
                // as ISSUED. The customer order completes only when every active merchant order
                // under the same order number is ISSUED.
                List<MerchantCheckinSeatOrder> merchantCheckinSeatOrderList = merchantCheckinSeatOrderService.lambdaQuery().eq(MerchantCheckinSeatOrder::getOrderNo, orderNo).eq(MerchantCheckinSeatOrder::getLogicalDelete, 0).list();
                boolean allMerchantIssuedStatus = merchantCheckinSeatOrderList.stream().allMatch(s -> s.getStatus().equals(OrderStatusEnum.ISSUED.getSupplierOrderCode()));

                // 如果都是ISSUED状态，说明gordian订单处理完毕，则认为 总订单完成
                if (allMerchantIssuedStatus) {
                    // Sets the customer seat order to ISSUED with the current time as issue time,
                    // and a separate update then does the same status change for its items.
                    checkinSeatOrderService.lambdaUpdate().
                            set(CheckinSeatOrder::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode()).
                            set(CheckinSeatOrder::getIssuedTime, LocalDateTime.now()).
                            eq(CheckinSeatOrder::getOrderNo, orderNo).
                            eq(CheckinSeatOrder::getLogicalDelete, 0).
                            update();
                    checkinSeatOrderItemService.lambdaUpdate().
                            set(CheckinSeatOrderItem::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode()).
                            eq(CheckinSeatOrderItem::getOrderNo, orderNo).
                            eq(CheckinSeatOrderItem::getLogicalDelete, 0).
                            update();

                }
            }

        } catch (Exception e) {
            // The exception is logged and rethrown, so the message is not acknowledged and is
            // redelivered. ProductContextHolder is cleaned only on this path.
            log.error("GordianCallbackConsumer consumer error", e);
            ProductContextHolder.clean();
            throw new RuntimeException(e);
        }
    }
}
