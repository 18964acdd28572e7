/*
 * Receives a provider callback as a JSON string and applies it to seat-selection and baggage
 * ancillary orders. The message is parsed into a GordianCallbackRequest and run through the
 * inherited serviceTemplate. Cancellation and refund-check events go to gordianService. A
 * fulfillment-completed event is matched, order by order, against merchant seat and baggage items
 * found by the trip id. Each matched item gets an issued or issuance-failure status; when every
 * item for the trip agrees, that status rolls up to the merchant order, and once all merchant
 * orders of the user order agree, to the product order. Any exception in the action is logged and
 * answered with GORDIAN_CALLBACK_FAIL.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.conditions.update.LambdaUpdateChainWrapper;
import com.github.yulichang.interfaces.MPJBaseJoin;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.dao.OrderSegmentMapper;
import com.pribedor.flight.reservation.domain.ancillary.GordianService;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.service.GordianCallbackService;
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

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exposed over Dubbo as version 1.0.0; its one public method turns the template's CallbackResult
 * into a ReservationResult.
 */
@DubboService(version = "1.0.0")
public class GordianCallbackServiceImpl extends AbstractServiceImpl implements GordianCallbackService {
    private static final Logger log = LoggerFactory.getLogger(GordianCallbackServiceImpl.class);

    /**
     * Product-side seat order header; written only in the final roll-up, once every merchant seat
     * order of the user order shares one status.
     */
    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;

    /**
     * Product seat items; in the final roll-up, all of them for the user order are set to one
     * status.
     */
    @Autowired
    private ICheckinSeatOrderItemService checkinSeatOrderItemService;

    /**
     * Reads and writes merchant seat items; its selectJoinList joins each item to its merchant
     * seat order so rows can be found by the provider trip id.
     */
    @Autowired
    private IMerchantCheckinSeatItemService merchantCheckinSeatItemService;

    /**
     * Merchant seat order headers; the trip roll-up updates them, then they are read again per
     * user order to decide the product roll-up.
     */
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;

    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;

    /**
     * Remote alert service, called when an order in the callback is not fulfilled; check=false
     * lets this bean start even when no provider is registered at startup.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    /**
     * Handles cancellation_completed and refund_check_completed messages; its Boolean answer
     * decides between success and GORDIAN_CALLBACK_FAIL.
     */
    @Autowired
    private GordianService gordianService;

    /**
     * Baggage product order header; written only when all merchant baggage orders of the user
     * order share the new status.
     */
    @Autowired
    private IBaggageOrderService baggageOrderService;

    /**
     * Baggage product items are updated one flight and passenger at a time inside the bag loop,
     * not in the roll-up.
     */
    @Autowired
    private IBaggageOrderItemService baggageOrderItemService;

    /**
     * Merchant baggage items; like the seat items, they are found through a join on the merchant
     * order, here by its provider order number.
     */
    @Autowired
    private IMerchantBaggageItemService merchantBaggageItemService;

    /**
     * Merchant baggage order headers; the trip roll-up updates them, then they are read again per
     * user order.
     */
    @Autowired
    private IMerchantBaggageOrderService merchantBaggageOrderService;

    /**
     * Turns a hyphen-free segment id into the flight id that merchant baggage items use in their
     * flightNo_passengerNo key.
     */
    @Autowired
    private OrderSegmentMapper orderSegmentMapper;
    /**
     * Gordian出票回调
     *
     * @param message
     */
    @Override
    public ReservationResult<?> gordianReceiveCallback(String message) {
        // Logs the raw payload first, so it is on record even for messages that are later
        // rejected.
        log.info("GordianCallbackService gordianReceiveCallback time:{} msg is {} ", LocalDateTime.now(), message);
        // This parse feeds only the null check in executeCheck and is handed to the template as
        // the request; a null result makes executeCheck return FAILURE.
        GordianCallbackRequest ticketStateUpdateRequest = JSON.parseObject(message, GordianCallbackRequest.class);
        // The anonymous ServiceCallback splits the work into executeCheck and executeAction.
        // Nothing in this method opens a transaction, so updates written before an exception are
        // not undone here.
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                if (ticketStateUpdateRequest == null) {
                    // A message that parsed to null fails with the generic FAILURE code.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Parsed again from the same string; the event and the trip are read from this
                    // copy.
                    GordianCallbackRequest gordianCallbackRequest = JSON.parseObject(message, GordianCallbackRequest.class);
                    // These two events are compared case-insensitively, unlike the fulfillment
                    // event below. gordianService handles them wholly, and they need no trip.
                    if (StringUtils.equalsIgnoreCase(gordianCallbackRequest.getEvent(), "cancellation_completed")
                            || StringUtils.equalsIgnoreCase(gordianCallbackRequest.getEvent(), "refund_check_completed")
                    ) {
                        Boolean aBoolean = gordianService.gordianCancellationCompleted(message);
                        // A null from gordianCancellationCompleted would throw while unboxing, and
                        // the catch block then reports GORDIAN_CALLBACK_FAIL.
                        return aBoolean ? CallbackResult.success(ReservationResultEnum.SUCCESS.getCode()) : CallbackResult.failure(ReservationResultEnum.GORDIAN_CALLBACK_FAIL.getCode());
                    }

                    Trip trip = gordianCallbackRequest.getTrip();
                    // Any other event needs a trip; without one the callback fails before the
                    // event name is checked.
                    if (trip == null) {
                        log.info("GordianCallbackConsumer consumer return trip is null:{}", message);
                        return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                    }
                    // Exact, case-sensitive match against the enum name; every other event is
                    // logged and answered with FAILURE.
                    if (!StringUtils.equals(gordianCallbackRequest.getEvent(), GordianStatusEnum.FULFILLMENT_COMPLETED.getName())) {
                        log.info("GordianCallbackConsumer fulfill not FULFILLMENT_COMPLETED tripId:{}，event：{}", gordianCallbackRequest.getTrip().getTripId(), gordianCallbackRequest.getEvent());
                        return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                    }
                    // 获取行程行及航段id
                    List<Journey> journeys = trip.getJourneys();
                    // Keys drop their hyphens, so a segment id like "ab-12-cd" becomes "ab12cd".
                    // Collectors.toMap throws IllegalStateException on a repeated key, which ends
                    // in the catch block.
                    Map<String, Segment> segmentMap = journeys.stream()
                            .flatMap(journey -> journey.getSegments().stream())
                            .collect(Collectors.toMap(
                                    segmentK -> segmentK.getSegmentId().replaceAll("-", ""),
                                    segmentV -> segmentV
                            ));

                    // gordian乘机人id 与 value中的 passenger id对应关系
                    Map<String, String> passengerIdMap = trip.getPassengers().stream()
                            .collect(Collectors.toMap(
                                    Passenger::getPassengerId,
                                    passengerValue -> (String) passengerValue.getMetadata().get("passengerId")
                                    )
                            );
                    // Orders arrive keyed in a map; only the values are used. They are split by
                    // product type into a seat list and a bag list, and orders of any other type
                    // are ignored.
                    Map<String, Order> orders = trip.getOrders();
                    List<Order> seatMapOrders = orders.values().stream()
                            .filter(order -> StringUtils.equals(order.getProductType(), SearchTypeEnum.SEAT.getKey()))
                            .collect(Collectors.toList());
                    List<Order> bagOrders = orders.values().stream()
                            .filter(order -> StringUtils.equals(order.getProductType(), SearchTypeEnum.BAG.getKey()))
                            .collect(Collectors.toList());
                    log.info("GordianCallbackConsumer consumer bagOrders:{} tripId:{}",JSON.toJSONString(bagOrders),trip.getTripId());
                    // Seat branch; runs only when the callback holds at least one seat order.
                    if (CollectionUtils.isNotEmpty(seatMapOrders)) {
                        //处理选座更新
                        // 校验订单来源系统
                        List<MerchantCheckinSeatItem> merchantCheckinSeatGordianList = merchantCheckinSeatItemService
                                .selectJoinList(MerchantCheckinSeatItem.class,
                                        new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                                                .selectAll(MerchantCheckinSeatItem.class)
                                                .innerJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                                                .eq(MerchantCheckinSeatOrder::getProviderNo, trip.getTripId())
                                                .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                                                .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));
                        // Items are matched by the merchant order's providerNo equal to the trip
                        // id, with neither row logically deleted. If none is found, the whole
                        // callback fails and the bag branch below never runs.
                        if (CollectionUtils.isEmpty(merchantCheckinSeatGordianList)) {
                            log.info("GordianCallbackConsumer consumer merchantCheckinSeatGordianList is null tripId:{}", trip.getTripId());
                            return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                        }
                        // 商户选座项map Map<segmentNo_passengerNo, MerchantCheckinSeatItem>
                        Map<String, MerchantCheckinSeatItem> merchantCheckinSeatItemMapBySegAndPassenger = merchantCheckinSeatGordianList.stream()
                                .collect(Collectors.toMap(
                                        merchantCheckinSeatItemKey -> merchantCheckinSeatItemKey.getSegmentNo() + "_" + merchantCheckinSeatItemKey.getPassengerNo(),
                                        merchantCheckinSeatItemValue -> merchantCheckinSeatItemValue
                                ));
                        //更新merchant_checkin_seat_item 选座子项状态及座位
                        // 循环处理每个Order
                        for (Order seatMapOrder : seatMapOrders) {
                            // Each order starts as issued and drops to issuance failure only when
                            // its status is not exactly "fulfilled".
                            Integer statusSeatMap = OrderStatusEnum.ISSUED.getSupplierOrderCode();
                            //校验出票状态
                            String status = seatMapOrder.getStatus();
                            // Case-sensitive check. A non-fulfilled order first sends an alert,
                            // whose text carries the order number of the first looked-up item and
                            // whose send result is only logged. Its item is then still saved, with
                            // the failure code.
                            if (!StringUtils.equals(status, "fulfilled")) {
                                log.info("GordianCallbackConsumer consumer seatMapOrder status not fulfilled :{}", JSON.toJSONString(seatMapOrder));
                                //发送告警
                                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Gordian Seat Selection for User Order: " + merchantCheckinSeatGordianList.get(0).getOrderNo() + " Failed!");
                                log.info("GordianCallbackConsumer consumer seatMapOrder status not fulfilled tripId:{},钉钉报警发送 : {}  ", gordianCallbackRequest.getTrip().getTripId(), b);
                                statusSeatMap = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
                            }
                            ProductDetails productDetails = seatMapOrder.getProductDetails();
                            // Hyphens are stripped the same way as for segmentMap, so the key
                            // matches items whose segmentNo is stored without hyphens.
                            String gordianSegmentId = productDetails.getSegmentId().replaceAll("-", "");
                            // The provider passenger id goes through passengerIdMap to the
                            // passengerId kept in that passenger's metadata; for segment "ab12cd"
                            // and metadata id "P1" the key is "ab12cd_P1".
                            String gordianPassengerId = productDetails.getPassengerId();

                            // 查询与该Gordian航段号和乘机人相关的MerchantCheckinSeatItem
                            MerchantCheckinSeatItem merchantCheckinSeatItem = merchantCheckinSeatItemMapBySegAndPassenger.get(
                                    gordianSegmentId + "_" + passengerIdMap.get(gordianPassengerId));
                            // A key with no matching item yields null here and the setter throws.
                            // The catch block reports GORDIAN_CALLBACK_FAIL, while items handled
                            // earlier in the loop stay saved.
                            merchantCheckinSeatItem.setStatus(statusSeatMap);
                            // Row and column are stored as strings, and a null value clears the
                            // field to ""; row 14 with no column gives "14" and "".
                            merchantCheckinSeatItem.setSeatMapRow(
                                    Optional.ofNullable(productDetails.getRow())
                                            .map(String::valueOf)
                                            .orElse(""));
                            merchantCheckinSeatItem.setSeatMapColumn(
                                    Optional.ofNullable(productDetails.getColumn())
                                            .map(String::valueOf)
                                            .orElse(""));
                            // Writes status, row and column by primary key for this one item
                            // before the next order is handled.
                            merchantCheckinSeatItemService.updateById(merchantCheckinSeatItem);
                        }
                        //更新merchantCheckinSeatOrder状态
                        List<MerchantCheckinSeatItem> finalStateMerchantCheckinSeatGordianList = merchantCheckinSeatItemService
                                .selectJoinList(MerchantCheckinSeatItem.class,
                                        new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                                                .selectAll(MerchantCheckinSeatItem.class)
                                                .innerJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                                                .eq(MerchantCheckinSeatOrder::getProviderNo, trip.getTripId())
                                                .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                                                .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));
                        // The items are read again after the loop, so the checks see the saved
                        // statuses, including items of this trip that the callback did not
                        // mention.
                        boolean allGordianIssuedStatus = finalStateMerchantCheckinSeatGordianList.stream().allMatch(s -> s.getStatus() == OrderStatusEnum.ISSUED.getSupplierOrderCode());
                        boolean allGordianIssuedFailStatus = finalStateMerchantCheckinSeatGordianList.stream().allMatch(s -> s.getStatus() == OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                        // The roll-up needs one seat order in the callback per item of the trip.
                        // Three seat orders against three items, all ISSUED, set ISSUED; two
                        // ISSUED and one failure match neither allMatch and leave the merchant
                        // order unchanged. seatMapOrders is non-empty here, so an empty reload
                        // never passes, even though allMatch is true on an empty stream.
                        boolean sizeMatches = seatMapOrders.size() == finalStateMerchantCheckinSeatGordianList.size();
                        //回调中的商家选座订单数量和订单子项数量相同且每一个子项状态是已出票，商家选座订单状态是 已出票
                        if (sizeMatches && (allGordianIssuedStatus || allGordianIssuedFailStatus)) {
                            // The first item supplies the user order number and the merchant order
                            // link for the whole trip.
                            MerchantCheckinSeatItem merchantCheckinSeatItem = finalStateMerchantCheckinSeatGordianList.get(0);
                            String orderNo = merchantCheckinSeatItem.getOrderNo();
                            String merchantOrderNoRelate = merchantCheckinSeatItem.getMerchantOrderNoRelate();
                            // Supplier-side code for the merchant order; the product-side code
                            // comes from the same enum constant further down.
                            int newStatus = allGordianIssuedStatus ? OrderStatusEnum.ISSUED.getSupplierOrderCode() : OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
                            // Matches the merchant order by user order number and by the merchant
                            // order number the items link to, skipping logically deleted rows.
                            merchantCheckinSeatOrderService.lambdaUpdate()
                                    .set(MerchantCheckinSeatOrder::getStatus, newStatus)
                                    .eq(MerchantCheckinSeatOrder::getOrderNo, orderNo)
                                    .eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, merchantOrderNoRelate)
                                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                                    .update();
                            // All live merchant seat orders of the same user order are read again
                            // after the update, so the check includes the one just written.
                            List<MerchantCheckinSeatOrder> merchantCheckinSeatOrderList = merchantCheckinSeatOrderService.lambdaQuery()
                                    .eq(MerchantCheckinSeatOrder::getOrderNo, orderNo)
                                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                                    .list();

                            // With two merchant orders under one user order, the product order
                            // changes only once both carry newStatus; a later callback for the
                            // other one completes it.
                            boolean allMerchantStatusMatch = merchantCheckinSeatOrderList.stream()
                                    .allMatch(s -> s.getStatus() == newStatus);

                            if (allMerchantStatusMatch) {
                                // Product tables use the product order code of the same enum
                                // constant, not the supplier code.
                                int newProductStatus = allGordianIssuedStatus ? OrderStatusEnum.ISSUED.getProductOrderCode() : OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode();
                                // The header gets the new status and the current time as issued
                                // time, scoped by user order number.
                                checkinSeatOrderService.lambdaUpdate()
                                        .set(CheckinSeatOrder::getStatus,newProductStatus)
                                        .set(CheckinSeatOrder::getIssuedTime, LocalDateTime.now())
                                        .eq(CheckinSeatOrder::getOrderNo, orderNo)
                                        .eq(CheckinSeatOrder::getLogicalDelete, 0)
                                        .update();
                                // Every live product seat item of the user order gets the same
                                // status in one update, whatever its segment or passenger.
                                checkinSeatOrderItemService.lambdaUpdate()
                                        .set(CheckinSeatOrderItem::getStatus,newProductStatus)
                                        .eq(CheckinSeatOrderItem::getOrderNo, orderNo)
                                        .eq(CheckinSeatOrderItem::getLogicalDelete, 0)
                                        .update();
                            }
                        }
                    }

                    // Bag branch; reached only if the seat branch did not return early, and it
                    // runs whatever that branch's outcome was.
                    if (CollectionUtils.isNotEmpty(bagOrders)){

                        // 校验订单来源系统
                        List<MerchantBaggageItem> merchantBaggageGordianList = merchantBaggageItemService
                                .selectJoinList(MerchantBaggageItem.class,
                                        new MPJLambdaWrapper<MerchantBaggageItem>()
                                                .selectAll(MerchantBaggageItem.class)
                                                .innerJoin(MerchantBaggageOrder.class, MerchantBaggageOrder::getMerchantBaggageOrderNo, MerchantBaggageItem::getMerchantOrderNoRelate)
                                                .eq(MerchantBaggageOrder::getProviderOrderNo, trip.getTripId())
                                                .eq(MerchantBaggageOrder::getLogicalDelete, 0)
                                                .eq(MerchantBaggageItem::getLogicalDelete, 0));
                        log.info("GordianCallbackConsumer consumer merchantBaggageGordianList:{} tripId:{}",JSON.toJSONString(merchantBaggageGordianList),trip.getTripId());
                        // Maps each journey id to its first segment's hyphen-free id. Later
                        // segments of a journey are not looked up, and a journey with no segments
                        // throws on get(0).
                        Map<String, String> segmentIdMap = new HashMap<>();
                        for (Journey journey: journeys){
                            segmentIdMap.put(journey.getJourneyId(),journey.getSegments().get(0).getSegmentId().replaceAll("-", ""));
                        }

                        log.info("GordianCallbackConsumer consumer segmentIdMap:{} tripId:{}",JSON.toJSONString(segmentIdMap),trip.getTripId());
                        Map<String, String> flightIdMap = new HashMap<>();
                        // One OrderSegment query per journey; the segment's flightId becomes the
                        // journey's flight id, e.g. journey "J1" to segment "ab12cd" to flight
                        // "F100".
                        for (Map.Entry<String, String> entry:segmentIdMap.entrySet()){
                            String journeyId = entry.getKey();
                            String segmentId = entry.getValue();
                            OrderSegment orderSegment =
                                    orderSegmentMapper.selectOne(new LambdaQueryWrapper<>(OrderSegment.class)
                                                    .eq(OrderSegment::getSegmentId, segmentId));
                            // A segment id with no OrderSegment row leaves orderSegment null and
                            // throws here, ending in the catch block.
                            flightIdMap.put(journeyId,orderSegment.getFlightId());
                        }

                        log.info("GordianCallbackConsumer consumer flightIdMap:{} tripId:{}",JSON.toJSONString(flightIdMap),trip.getTripId());

                        // Checked after the flight lookups, so those queries run even when no
                        // merchant baggage item exists; the callback then fails.
                        if (CollectionUtils.isEmpty(merchantBaggageGordianList)) {
                            log.info("GordianCallbackConsumer consumer merchantBaggageGordianList is null tripId:{}", trip.getTripId());
                            return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                        }
                        // 商户行李项map Map<flightNo_passengerNo, MerchantBaggageItem>
                        Map<String, MerchantBaggageItem> merchantBaggageItemMapBySegAndPassenger = merchantBaggageGordianList.stream()
                                .collect(Collectors.toMap(
                                        merchantBaggageItemKey -> merchantBaggageItemKey.getFlightNo() + "_" + merchantBaggageItemKey.getPassengerNo(),
                                        merchantBaggageItemValue -> merchantBaggageItemValue
                                ));

                        // For each bag order the key is the flight id, "_" and the mapped
                        // passenger id. It matches items keyed by flightNo and passengerNo, e.g.
                        // "F100_P1".
                        for (Order baggageOrder: bagOrders) {
                            // Same default and fallback as the seat loop: issued unless the status
                            // is not exactly "fulfilled".
                            Integer statusBaggage = OrderStatusEnum.ISSUED.getSupplierOrderCode();
                            //校验出票状态
                            String status = baggageOrder.getStatus();
                            // A non-fulfilled bag order sends an alert naming the first looked-up
                            // item's merchant order number, then is saved with the failure code.
                            if (!StringUtils.equals(status, "fulfilled")) {
                                log.info("GordianCallbackConsumer consumer baggageOrder status not fulfilled :{}", JSON.toJSONString(baggageOrder));
                                //发送告警
                                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Gordian Baggage for User Order: " + merchantBaggageGordianList.get(0).getMerchantOrderNo() + " Failed!");
                                log.info("GordianCallbackConsumer consumer baggageOrder status not fulfilled tripId:{},钉钉报警发送 : {}  ", gordianCallbackRequest.getTrip().getTripId(), b);
                                statusBaggage = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
                            }
                            ProductDetails productDetails = baggageOrder.getProductDetails();
                            // Bag product details carry a journey id, not a segment id;
                            // flightIdMap turns it into the flight id used in the key.
                            String gordianSegmentId = productDetails.getJourneyId();
                            String gordianPassengerId = productDetails.getPassengerId();

                            // 查询与该Gordian航段号和乘机人相关的MerchantBaggageItem
                            MerchantBaggageItem merchantBaggageItem = merchantBaggageItemMapBySegAndPassenger.get(
                                    flightIdMap.get(gordianSegmentId) + "_" + passengerIdMap.get(gordianPassengerId));
                            // As with seats, a key with no match gives null and the setter throws
                            // into the catch block.
                            merchantBaggageItem.setStatus(statusBaggage);
                            merchantBaggageItemService.updateById(merchantBaggageItem);

                            // The item's merchantOrderNo serves as the user order number, both for
                            // the product items below and for the roll-up.
                            String orderNo = merchantBaggageItem.getMerchantOrderNo();

                            // Each product baggage item gets the product code of that status, per
                            // order, flight and passenger inside the loop. The roll-up below only
                            // touches the order headers.
                            baggageOrderItemService.lambdaUpdate()
                                    .set(BaggageOrderItem::getStatus, OrderStatusEnum.fromSupplierOrderCode(statusBaggage).getProductOrderCode())
                                    .eq(BaggageOrderItem::getOrderNo, orderNo)
                                    .eq(BaggageOrderItem::getFlightNo,flightIdMap.get(gordianSegmentId))
                                    .eq(BaggageOrderItem::getPassengerNo,passengerIdMap.get(gordianPassengerId))
                                    .eq(BaggageOrderItem::getLogicalDelete, 0)
                                    .update();
                        }

                        // Read again after the loop so the roll-up sees the statuses just saved
                        // for every item of the trip.
                        List<MerchantBaggageItem> finalStateMerchantBaggageGordianList = merchantBaggageItemService
                                .selectJoinList(MerchantBaggageItem.class,
                                        new MPJLambdaWrapper<MerchantBaggageItem>()
                                                .selectAll(MerchantBaggageItem.class)
                                                .innerJoin(MerchantBaggageOrder.class, MerchantBaggageOrder::getMerchantBaggageOrderNo, MerchantBaggageItem::getMerchantOrderNoRelate)
                                                .eq(MerchantBaggageOrder::getProviderOrderNo, trip.getTripId())
                                                .eq(MerchantBaggageOrder::getLogicalDelete, 0)
                                                .eq(MerchantBaggageItem::getLogicalDelete, 0));
                        log.info("GordianCallbackConsumer consumer baggageOrder finalStateMerchantBaggageGordianList:{},tripId:{}",JSON.toJSONString(finalStateMerchantBaggageGordianList),trip.getTripId());
                        boolean allGordianIssuedStatus = finalStateMerchantBaggageGordianList.stream().allMatch(s -> s.getStatus() == OrderStatusEnum.ISSUED.getSupplierOrderCode());
                        boolean allGordianIssuedFailStatus = finalStateMerchantBaggageGordianList.stream().allMatch(s -> s.getStatus() == OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                        log.info("GordianCallbackConsumer consumer baggageOrder allGordianIssuedStatus:{}, tripId:{}",allGordianIssuedStatus,trip.getTripId());
                        // Same rule as for seats: the bag order count must equal the item count,
                        // and the items must be all ISSUED or all ISSUANCE_FAILURE.
                        boolean sizeMatches = bagOrders.size() == finalStateMerchantBaggageGordianList.size();
                        //回调中的商家行李订单数量和订单子项数量相同且每一个子项状态是已出票，商家行李订单状态是 已出票
                        if (sizeMatches && (allGordianIssuedStatus || allGordianIssuedFailStatus)) {
                            // The first item's merchant order number and order link scope the
                            // merchant order update for the whole trip.
                            MerchantBaggageItem merchantBaggageItem = finalStateMerchantBaggageGordianList.get(0);
                            String orderNo = merchantBaggageItem.getMerchantOrderNo();
                            String merchantOrderNoRelate = merchantBaggageItem.getMerchantOrderNoRelate();
                            int newStatus = allGordianIssuedStatus ? OrderStatusEnum.ISSUED.getSupplierOrderCode() : OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
                            // Both codes come from the same enum constant: the supplier code for
                            // the merchant order, the product code for the product header.
                            int newProductStatus = allGordianIssuedStatus ? OrderStatusEnum.ISSUED.getProductOrderCode() : OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode();

                            // Scoped by order number and merchant baggage order number, so only
                            // the merchant order the items link to changes.
                            merchantBaggageOrderService.lambdaUpdate()
                                    .set(MerchantBaggageOrder::getStatus, newStatus)
                                    .eq(MerchantBaggageOrder::getOrderNo, orderNo)
                                    .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantOrderNoRelate)
                                    .eq(MerchantBaggageOrder::getLogicalDelete, 0)
                                    .update();
                            // Read again after the update so the merchant order just written is
                            // part of the check.
                            List<MerchantBaggageOrder> merchantBaggageOrderList = merchantBaggageOrderService.lambdaQuery()
                                    .eq(MerchantBaggageOrder::getOrderNo, orderNo)
                                    .eq(MerchantBaggageOrder::getLogicalDelete, 0)
                                    .list();

                            boolean allMerchantStatusMatch = merchantBaggageOrderList.stream()
                                    .allMatch(s -> s.getStatus() == newStatus);
                            log.info("GordianCallbackConsumer consumer baggageOrder allMerchantIssuedStatus:{}, tripId:{}",allMerchantStatusMatch,trip.getTripId());
                            if (allMerchantStatusMatch) {
                                // Only the header is written here; product baggage items were
                                // already set per flight and passenger in the loop.
                                baggageOrderService.lambdaUpdate()
                                        .set(BaggageOrder::getStatus,newProductStatus)
                                        .set(BaggageOrder::getIssuedTime, LocalDateTime.now())
                                        .eq(BaggageOrder::getOrderNo, orderNo)
                                        .eq(BaggageOrder::getLogicalDelete, 0)
                                        .update();
                            }
                        }

                    }

                } catch (Exception e) {
                    log.error("GordianCallbackConsumer consumer error", e);
                    // ProductContextHolder is cleared only on this error path, before the failure
                    // result is returned.
                    ProductContextHolder.clean();
                    // Any exception, including one raised after some items were saved, yields
                    // GORDIAN_CALLBACK_FAIL.
                    return CallbackResult.failure(ReservationResultEnum.GORDIAN_CALLBACK_FAIL.getCode());
                }
                // Also reached when a fulfillment event holds neither seat nor bag orders, so such
                // a callback succeeds without writing anything.
                return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode());
            }
        }, ticketStateUpdateRequest);
        // On success the template's business object is cast to String for the result; otherwise
        // the result code goes into an error result.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

}
