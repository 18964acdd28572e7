/*
 * Works in three stages, each calling the next. dealGordianBaggage builds a map from our flight id
 * to the Gordian journey id. gordianBaggageCheckBasket confirms the basket is queued and selects
 * the merchant baggage orders. gordianBaggageFulfill rechecks each bag's validity and places the
 * provider order. The trip id and the map pass unchanged through every stage and into the retry
 * message, so a redelivered fulfil call can rebuild the same lookups. Shared state lives in the
 * merchant baggage order and item rows, a Redis counter per merchant order, and the message queue.
 * The instance itself holds only collaborators and two settings.
 */
package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.pribedor.flight.reservation.domain.ancillary.BaggageDomainRepository;
import com.pribedor.flight.reservation.domain.ancillary.GordianBaggageService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.BaggageOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequestPassenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequestSegment;
import com.pribedor.provider.aggregator.model.enums.GordianStatusEnum;
import com.pribedor.provider.aggregator.model.enums.ProviderEnum;
import com.pribedor.provider.aggregator.model.enums.SearchTypeEnum;
import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.Journey;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.response.GordianBasketCheckResponse;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import com.pribedor.provider.aggregator.service.ancillary.BaggageService;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Gordian baggage, the counterpart of GordianServiceImpl for seats: the paid Gordian merchant
 * baggage orders of an issued order are checked against the Gordian basket of the trip, then
 * ordered with the provider. Retries go through Gordian_Baggage_Fulfill_Topic.
 *
 * @see GordianBaggageService
 */
@Service
public class GordianBaggageServiceImpl implements GordianBaggageService {

    private static final Logger log = LoggerFactory.getLogger(GordianBaggageServiceImpl.class);

    /**
     * The same Gordian client also serves seats; here it gives trip details and basket checks.
     */
    @DubboReference(version = "1.0.0", check = false)
    private GordianSeatSelectorService gordianSeatSelectorService;
    /**
     * Provider baggage service that receives the final order request.
     */
    @DubboReference(check = false, version = "1.0.0")
    private BaggageService baggageService;
    /**
     * Sends alerts on a basket failure, on expiry, when retries run out and when the provider
     * order fails. Its boolean result is only logged.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;
    @Autowired
    private IMerchantBaggageOrderService merchantBaggageOrderService;
    @Autowired
    private IMerchantBaggageItemService merchantBaggageItemService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    @Resource
    private BaggageDomainRepository baggageDomainRepository;
    /**
     * Supplies the per-order retry counter used in fulfil.
     */
    @Autowired
    private RedissonClient redissonClient;
    /**
     * Publishes the delayed retry message for the fulfil topic.
     */
    @Autowired
    private CommonProducer<String> commonProducer;

    /**
     * Retry cap per merchant baggage order, 30 by default. It is compared with the counter value
     * before the increment.
     */
    @Value("${gordian.gordianFulfillMaxTimes:30}")
    private long gordianFulfillMaxTimes;

    /**
     * Defaults to 2 and is passed as the last argument of sendMessageDelay, next to the fixed
     * 3000L.
     */
    @Value("${gordian.gordianSendTimeDelay:2}")
    private int gordianSendTimeDelay;

    /**
     * Runs only when one of the package ticket orders is issued, since the bags are added to an
     * existing airline booking. tripId is the Gordian trip holding the bags. Each Gordian journey
     * is matched to our flight through its first segment (hyphens stripped, as in the callback).
     */
    @Override
    public void dealGordianBaggage(String orderNo, String tripId, List<PackageTicketOrder> packageTicketOrderList) {
        log.info("dealGordianBaggage orderNo:{}, tripId:{}", orderNo, tripId);
        // A null or empty list counts as not issued. Orders with no product order code are
        // skipped.
        boolean issued = CollectionUtils.isNotEmpty(packageTicketOrderList) && packageTicketOrderList.stream()
                .anyMatch(order -> order.getProductOrderCode() != null && order.getProductOrderCode() == OrderStatusEnum.ISSUED.getProductOrderCode());
        if (!issued) {
            log.info("dealGordianBaggage order not issued, orderNo:{}", orderNo);
            return;
        }
        // A failed call throws, so the caller sees the failure instead of getting an empty map.
        ProviderResult<GordianGetTripResponse> tripDetails = gordianSeatSelectorService.getTripDetails(tripId, true);
        if (tripDetails.isFailure()) {
            throw new RuntimeException("dealGordianBaggage getTrip failed, result : " + tripDetails.getResultCodeMsg());
        }
        Map<String, String> flightIdToJourneyIdMap = new HashMap<>();
        for (Journey journey : tripDetails.getBusinessObject().getJourneys()) {
            // Only a journey's first segment is used, so each journey needs at least one. For
            // example, "AB-12-CD" becomes "AB12CD" before the lookup.
            String segmentId = journey.getSegments().get(0).getSegmentId().replaceAll("-", "");
            // one() throws if several of the order's segments share this segment id.
            OrderSegment orderSegment = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).eq(OrderSegment::getSegmentId, segmentId).one();
            // Journeys that match no segment are left out of the map. If two journeys resolve to
            // the same flight, the later one overwrites the earlier.
            if (orderSegment != null) {
                flightIdToJourneyIdMap.put(orderSegment.getFlightId(), journey.getJourneyId());
            }
        }
        log.info("dealGordianBaggage orderNo:{}, flightIdToJourneyIdMap:{}", orderNo, JSON.toJSONString(flightIdToJourneyIdMap));
        // The basket is checked even when the map is empty.
        gordianBaggageCheckBasket(orderNo, tripId, flightIdToJourneyIdMap);
    }

    /**
     * A basket that is not "queued" expires the order's paid Gordian merchant baggage orders and
     * their items; a queued one fulfils each of them.
     */
    @Override
    public void gordianBaggageCheckBasket(String orderNo, String tripId, Map<String, String> flightIdToJourneyIdMap) {
        ProviderResult<GordianBasketCheckResponse> checkResult = gordianSeatSelectorService.checkBasket(tripId);
        log.info("gordianBaggageCheckBasket orderNo:{}, tripId:{}, res:{}", orderNo, tripId, JSON.toJSONString(checkResult));
        // On failure this only alerts and returns; no status changes, unlike the not-queued
        // branch.
        if (checkResult.isFailure()) {
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Baggage for User Order: " + orderNo + " CheckBasket请求报错");
            log.error("gordianBaggageCheckBasket error orderNo:{}, 钉钉报警发送 : {}", orderNo, b);
            return;
        }
        // Only paid, non-deleted orders of the Gordian widget provider are selected, so orders
        // already expired or moved on are skipped when this is called again.
        List<MerchantBaggageOrder> merchantBaggageOrders = merchantBaggageOrderService.lambdaQuery()
                .eq(MerchantBaggageOrder::getOrderNo, orderNo)
                .eq(MerchantBaggageOrder::getProvider, ProviderEnum.GORDIAN_WIDGET.getProviderCode())
                .eq(MerchantBaggageOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                .eq(MerchantBaggageOrder::getLogicalDelete, 0)
                .list();
        // Any status other than exactly "queued" counts as expired, including a null status,
        // because the comparison is case-sensitive.
        if (!StringUtils.equals("queued", checkResult.getBusinessObject().getStatus())) {
            // Each order row is updated by its merchant order number, then all of its items by the
            // relating number.
            for (MerchantBaggageOrder merchantBaggageOrder : merchantBaggageOrders) {
                merchantBaggageOrderService.lambdaUpdate().set(MerchantBaggageOrder::getStatus, OrderStatusEnum.EXPIRED.getSupplierOrderCode())
                        .set(MerchantBaggageOrder::getUpdateTime, LocalDateTime.now())
                        .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantBaggageOrder.getMerchantBaggageOrderNo()).update();
                merchantBaggageItemService.lambdaUpdate().set(MerchantBaggageItem::getStatus, OrderStatusEnum.EXPIRED.getSupplierOrderCode())
                        .set(MerchantBaggageItem::getUpdateTime, LocalDateTime.now())
                        .eq(MerchantBaggageItem::getMerchantOrderNoRelate, merchantBaggageOrder.getMerchantBaggageOrderNo()).update();
            }
            // The expiry alert goes to the EMAIL robot; the other alerts in this class go to
            // CHECK_POLICY.
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Gordian Baggage for User Order: " + orderNo + " Expired!");
            log.error("gordianBaggageCheckBasket not queued orderNo:{}, 钉钉报警发送 : {}", orderNo, b);
            return;
        }
        // Orders are fulfilled one after another. A runtime exception from one, such as a failed
        // getTrip, stops the ones after it.
        for (MerchantBaggageOrder merchantBaggageOrder : merchantBaggageOrders) {
            gordianBaggageFulfill(orderNo, merchantBaggageOrder.getMerchantBaggageOrderNo(), tripId, flightIdToJourneyIdMap);
        }
    }

    /**
     * Bags of the basket that are not valid expire their items and the attempt is re-queued, at
     * most gordianFulfillMaxTimes times per merchant order. With every bag valid, the items are
     * ordered with the provider and the baggage order moves to ISSUING with the trip id as provider
     * order number, which the fulfilment callback looks up.
     */
    @Override
    public void gordianBaggageFulfill(String orderNo, String merchantBaggageOrderNo, String tripId, Map<String, String> flightIdToJourneyIdMap) {
        // Rows are loaded by number, so a retry message works on the current rows.
        MerchantBaggageOrder merchantBaggageOrder = merchantBaggageOrderService.lambdaQuery()
                .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantBaggageOrderNo)
                .eq(MerchantBaggageOrder::getLogicalDelete, 0).one();
        List<MerchantBaggageItem> merchantBaggageItems = merchantBaggageItemService.lambdaQuery()
                .eq(MerchantBaggageItem::getMerchantOrderNoRelate, merchantBaggageOrderNo)
                .eq(MerchantBaggageItem::getLogicalDelete, 0).list();
        // A missing order or an order with no items ends quietly, with no retry and no alert.
        if (merchantBaggageOrder == null || CollectionUtils.isEmpty(merchantBaggageItems)) {
            log.info("gordianBaggageFulfill no merchant baggage order or items, orderNo:{}, merchantBaggageOrderNo:{}", orderNo, merchantBaggageOrderNo);
            return;
        }
        // The trip is fetched on every attempt, so each retry reads the current validity of every
        // basket item.
        ProviderResult<GordianGetTripResponse> tripDetails = gordianSeatSelectorService.getTripDetails(tripId, true);
        log.info("gordianBaggageFulfill getTrip orderNo:{}, res:{}", orderNo, JSON.toJSONString(tripDetails));
        if (tripDetails.isFailure()) {
            throw new RuntimeException("gordian baggage fulfill getTrip failed, result : " + tripDetails.getResultCodeMsg());
        }
        GordianGetTripResponse trip = tripDetails.getBusinessObject();
        // Maps each Gordian passenger id to our passenger id stored in its metadata. toMap throws
        // on a duplicate Gordian id or a null metadata value.
        Map<String, String> passengerNoMap = trip.getPassengers().stream()
                .collect(Collectors.toMap(Passenger::getPassengerId, passenger -> (String) passenger.getMetadata().get("passengerId")));
        // Inverts the flight-to-journey map; two flights sharing a journey id would throw here on
        // the duplicate key.
        Map<String, String> journeyIdToFlightIdMap = flightIdToJourneyIdMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // Only the count is used, to decide whether to retry.
        long unValidCount = 0;
        for (BasketItem basketItem : trip.getBasket().values()) {
            // Non-bag products and valid bags are skipped; both comparisons ignore case.
            if (!StringUtils.equalsIgnoreCase(basketItem.getProductType(), SearchTypeEnum.BAG.getKey())
                    || StringUtils.equalsIgnoreCase(GordianStatusEnum.VALID.getName(), basketItem.getValidity().getStatus())) {
                continue;
            }
            unValidCount++;
            ProductDetails productDetails = basketItem.getProductDetails();
            // Expires only the item for this bag's flight and passenger; the order's other items
            // keep their status.
            merchantBaggageItemService.lambdaUpdate().set(MerchantBaggageItem::getStatus, OrderStatusEnum.EXPIRED.getSupplierOrderCode())
                    .set(MerchantBaggageItem::getUpdateTime, LocalDateTime.now())
                    .eq(MerchantBaggageItem::getMerchantOrderNoRelate, merchantBaggageOrderNo)
                    .eq(MerchantBaggageItem::getFlightNo, journeyIdToFlightIdMap.get(productDetails.getJourneyId()))
                    .eq(MerchantBaggageItem::getPassengerNo, passengerNoMap.get(productDetails.getPassengerId())).update();
        }
        // One invalid bag blocks the whole order, and nothing is sent to the provider on this
        // attempt.
        if (unValidCount > 0) {
            // Keyed per merchant baggage order, so attempts for different orders do not share a
            // limit.
            RAtomicLong atomicLong = redissonClient.getAtomicLong("Gordian_Fulfill_Baggage_" + merchantBaggageOrderNo);
            atomicLong.expire(Duration.ofMinutes(40));
            // The value is read before the increment. The first attempt reads 0, so with the
            // default of 30, attempts reading 0 to 29 re-queue and the one reading 30 alerts.
            long tried = atomicLong.getAndIncrement();
            if (tried < gordianFulfillMaxTimes) {
                JSONObject oneMoreFulfill = new JSONObject();
                oneMoreFulfill.put("orderNo", orderNo);
                oneMoreFulfill.put("merchantBaggageOrderNo", merchantBaggageOrderNo);
                oneMoreFulfill.put("tripId", tripId);
                oneMoreFulfill.put("flightIdToJourneyIdMap", flightIdToJourneyIdMap);
                // The message carries everything fulfil needs, the map included, so the
                // flight-to-journey lookup is not redone.
                commonProducer.sendMessageDelay("Gordian_Baggage_Fulfill_Topic", oneMoreFulfill.toJSONString(), 3000L, gordianSendTimeDelay);
                log.info("gordianBaggageFulfill not all valid, tried {} times, orderNo:{}, tripId:{}", tried, orderNo, tripId);
                return;
            }
            // When retries run out, only an alert is sent; the baggage order status stays
            // unchanged and the items stay expired.
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Supplier ancillary Gordian baggage fulfill not all valid so no fulfill for User Order: " + orderNo);
            log.error("gordianBaggageFulfill not all valid orderNo:{}, 钉钉报警发送 : {}", orderNo, b);
            return;
        }

        // Passengers are keyed by passenger id. Unlike the toMap calls above, the merge keeps the
        // later row when ids repeat.
        Map<String, OrderPassenger> orderPassengerMap = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list().stream()
                .collect(Collectors.toMap(OrderPassenger::getPassengerId, passenger -> passenger, (first, second) -> second));
        List<BaggageRequestSegment> segments = new ArrayList<>();
        for (MerchantBaggageItem merchantBaggageItem : merchantBaggageItems) {
            // get(0) takes the first segment for this flight id. An item whose flight has no
            // segment throws an IndexOutOfBoundsException here.
            OrderSegment orderSegment = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo)
                    .eq(OrderSegment::getFlightId, merchantBaggageItem.getFlightNo()).list().get(0);
            // The item's passengerNo holds our passenger id, the same kind of value read from the
            // Gordian metadata above.
            OrderPassenger orderPassenger = orderPassengerMap.get(merchantBaggageItem.getPassengerNo());
            BaggageRequestPassenger passenger = new BaggageRequestPassenger();
            // The name is sent as last name, a slash, then first name.
            passenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
            // The price is narrowed to float for the request.
            passenger.setBaggagePrice(merchantBaggageItem.getToPrice().floatValue());
            passenger.setCurrency(merchantBaggageOrder.getCurrency());
            BaggageRequestSegment segment = new BaggageRequestSegment();
            segment.setFlightNumber(orderSegment.getFlightNo());
            segment.setDepAirPort(orderSegment.getDepAirportCode());
            segment.setArrAirPort(orderSegment.getArrAirportCode());
            // 1 for checked baggage, 2 for any other category.
            segment.setProductType(BaggageCategoryEnum.CHECKED_BAGGAGE.equals(BaggageCategoryEnum.valueOfMsg(merchantBaggageItem.getBaggageCategory())) ? 1 : 2);
            segment.setPassenger(passenger);
            segments.add(segment);
        }
        BaggageRequest baggageRequest = new BaggageRequest();
        // The merchant baggage order number goes out as the supplier order number and the trip id
        // as the supplier API order number.
        baggageRequest.setSupplierOrderNo(merchantBaggageOrderNo);
        baggageRequest.setSupplierApiOrderNo(tripId);
        baggageRequest.setProvideCode(ProviderEnum.GORDIAN_WIDGET.getProviderCode());
        // String concatenation turns the flag into text, giving "null" when it is null.
        baggageRequest.setIsAfterSale(merchantBaggageOrder.getIsAfterSale() + "");
        baggageRequest.setSegments(segments);
        log.info("gordianBaggageFulfill orderNo:{}, baggageRequest:{}", orderNo, JSON.toJSONString(baggageRequest));
        // Status changes go to the linked baggage order, not to the merchant baggage order.
        String baggageOrderNo = merchantBaggageOrder.getBaggageOrderNo();
        try {
            ProviderResult<BaggageOrderResult> order = baggageService.order(baggageRequest);
            log.info("gordianBaggageFulfill orderNo:{}, provider res:{}", orderNo, JSON.toJSONString(order));
            if (order.isSuccess()) {
                // ISSUING rather than issued: a successful call here does not complete the order.
                baggageDomainRepository.alterBaggageOrder(baggageOrderNo, OrderStatusEnum.ISSUING, tripId, null);
                return;
            }
            // An unsuccessful provider reply and a thrown exception end the same way:
            // ISSUANCE_FAILURE plus an alert, with no retry.
            baggageDomainRepository.alterBaggageOrder(baggageOrderNo, OrderStatusEnum.ISSUANCE_FAILURE, null, null);
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Baggage for User Order: " + orderNo + " Fulfill报错");
            log.error("gordianBaggageFulfill orderNo:{}, failure:{}, 钉钉报警发送 : {}", orderNo, order.getResultCodeMsg(), b);
        } catch (Exception e) {
            // Only the provider call and the status updates sit inside the try. An exception from
            // alterBaggageOrder after a successful reply also lands here and marks the order
            // ISSUANCE_FAILURE.
            log.error("gordianBaggageFulfill merchantBaggageOrderNo:{} 行李调用供应失败：", merchantBaggageOrderNo, e);
            baggageDomainRepository.alterBaggageOrder(baggageOrderNo, OrderStatusEnum.ISSUANCE_FAILURE, null, null);
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Baggage for User Order: " + orderNo + " Fulfill报错");
            log.error("gordianBaggageFulfill orderNo:{}, 钉钉报警发送 : {}", orderNo, b);
        }
    }
}
