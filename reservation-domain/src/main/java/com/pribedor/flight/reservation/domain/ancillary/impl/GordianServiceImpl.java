/*
 * Drives fulfilment of Gordian seat selections for a flight order. gordianCheckBasket runs
 * asynchronously and asks Gordian for the basket status. Any status other than "queued" expires
 * the local seat order and its items and raises an alert, while "queued" leads straight into
 * gordianFulfill. gordianFulfill loads the order's seat items, expires those whose Gordian seat is
 * not valid, and while any stay invalid publishes a delayed retry message, counted per order in
 * Redis up to a configured limit. Once every seat is valid, it builds a check-in/seat request from
 * the passenger, segment, ticket and contact records, places it, and records ISSUING or
 * ISSUANCE_FAILURE through the domain repository.
 */
package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.pribedor.ancillary.model.enums.SeatMapProviderEnum;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.CheckinSeatDomainRepository;
import com.pribedor.flight.reservation.domain.ancillary.GordianCallbackService;
import com.pribedor.flight.reservation.domain.ancillary.GordianService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatPassenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatRequest;
import com.pribedor.provider.aggregator.model.enums.AncillaryTypeEnum;
import com.pribedor.provider.aggregator.model.enums.GordianStatusEnum;
import com.pribedor.provider.aggregator.model.enums.PassengerTypeEnum;
import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.request.GordianCancelCallbackRequest;
import com.pribedor.provider.aggregator.model.gordian.response.GordianBasketCheckResponse;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import com.pribedor.provider.aggregator.service.ancillary.CheckInAndSeatService;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * GordianService impl
 *
 * @see GordianService
 */
@Service
public class GordianServiceImpl implements GordianService {

    private final static Logger log = LoggerFactory.getLogger(GordianServiceImpl.class);

    /**
     * Remote Dubbo service for Gordian basket checks and trip lookups; check=false lets the
     * application start even when no provider is available yet.
     */
    @DubboReference(version = "1.0.0", check = false)
    private GordianSeatSelectorService gordianSeatSelectorService;
    /**
     * Used only for the join query that loads seat items together with columns from their seat
     * order.
     */
    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;
    @Autowired
    private IMerchantCheckinSeatItemService merchantCheckinSeatItemService;
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    /**
     * Records the final seat-order status after the provider call, whether it succeeded or failed.
     */
    @Resource
    private CheckinSeatDomainRepository checkinSeatDomainRepository;

    /**
     * Remote service that actually places the check-in/seat order with the provider.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CheckInAndSeatService checkInAndSeatService;

    /**
     * Sends alert messages; the boolean result is only logged and never changes the control flow.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;
    @Autowired
    private IOrderTicketService orderTicketService;
    @Autowired
    private RocketMQTemplate rocketMQTemplate;
    /**
     * Holds the per-order retry counter that limits how many times fulfilment is re-queued while
     * seats are invalid.
     */
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private IOrderContactService orderContactService;
    /**
     * Publishes the delayed retry message that asks for fulfilment to run again later.
     */
    @Autowired
    private CommonProducer<String> commonProducer;

    /**
     * Formats passenger birthdays as eight digits with no separators, so 5 March 1990 becomes
     * "19900305".
     */
    private static final DateTimeFormatter BIRTHDAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Formats the issued timestamp passed to the repository, with the date and the time to the
     * second separated by a space.
     */
    private static final DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Upper bound on retry messages per order. The counter is compared before it is incremented,
     * so the default of 30 allows 30 retries.
     */
    @Value("${gordian.gordianFulfillMaxTimes:30}")
    private long gordianFulfillMaxTimes;

    /**
     * Passed as the last argument of sendMessageDelay for each retry message; defaults to 2.
     */
    @Value("${gordian.gordianSendTimeDelay:2}")
    private int gordianSendTimeDelay ;


    /**
     * Checks the gordian basket and fulfills it when it is queued, otherwise marks the order expired
     *
     * @param orderNo order number
     * @param tripId  gordian tripId
     * @see GordianService#gordianCheckBasket(String, String)
     * @see GordianService#gordianFulfill(String, String)
     */
    @Override
    @Async("asyncExecutor")
    public void gordianCheckBasket(String orderNo, String tripId) {
        // Runs on the "asyncExecutor" pool, so the caller returns at once and any exception thrown
        // here never reaches the caller.
        log.info("gordian checkBasket check basket orderNo:{} ,tripId:{}",orderNo, tripId);
        ProviderResult<GordianBasketCheckResponse> gordianBasketCheckResponseProviderResult = gordianSeatSelectorService.checkBasket(tripId);
        log.info("gordian checkBasket check basket orderNo:{},tripId:{},res:{}", orderNo, tripId, JSON.toJSONString(gordianBasketCheckResponseProviderResult));
        // A failed check raises an alert and returns without touching the seat order, so its
        // stored status stays as it was.
        if (gordianBasketCheckResponseProviderResult.isFailure()) {
            log.info("gordian checkBasket check basket error orderNo:{}",orderNo);
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Seat Selection for User Order: " + orderNo + "CheckBasket请求报错 ");
            log.error("gordian checkBasket check basket error orderNo:{},钉钉报警发送 : {} ,catch Supplier ancillary checkinSeat create failure : ",orderNo,b);
            return;
        }
        String status = gordianBasketCheckResponseProviderResult.getBusinessObject().getStatus();
        // The comparison is case-sensitive, so only the exact string "queued" continues to
        // fulfilment.
        if (!StringUtils.equals("queued", status)) {
            log.info("gordian checkBasket check basket not queued orderNo:{}",orderNo);
            // Finds the Gordian seat order by order number and trip id; one() expects a single
            // matching row.
            MerchantCheckinSeatOrder merchantCheckinSeatOrder = merchantCheckinSeatOrderService.lambdaQuery().eq(MerchantCheckinSeatOrder::getOrderNo, orderNo).eq(MerchantCheckinSeatOrder::getProviderNo, tripId).eq(MerchantCheckinSeatOrder::getProvider, SeatMapProviderEnum.GORDIAN.getName()).one();
            // setStatus returns the entity itself, which lets the updated object be passed
            // straight to updateById.
            merchantCheckinSeatOrderService.updateById(merchantCheckinSeatOrder.setStatus(OrderStatusEnum.EXPIRED.getSupplierOrderCode()));
            // Expires every item linked to this seat order through merchantOrderNoRelate and
            // stamps its update time, so no item stays live once the order has expired.
            merchantCheckinSeatItemService.lambdaUpdate().set(MerchantCheckinSeatItem::getStatus, OrderStatusEnum.EXPIRED.getSupplierOrderCode()).set(MerchantCheckinSeatItem::getUpdateTime, LocalDateTime.now()).eq(MerchantCheckinSeatItem::getMerchantOrderNoRelate, merchantCheckinSeatOrder.getMerchantCheckinSeatOrderNo()).update();
            log.error("gordian Seat Selection for User Order:{},钉钉报警发送",orderNo);
            // This alert goes to the EMAIL robot type, while the other alerts in this class use
            // CHECK_POLICY.
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Gordian Seat Selection for User Order: " + orderNo + " Expired!");
            log.error("gordian Seat Selection for User Order:{},钉钉报警发送 : {} ,catch Supplier ancillary checkinSeat create failure : ",orderNo,b);
            return;
        }
        // Called on the same async thread, so a queued basket is fulfilled before this task ends.
        gordianFulfill(orderNo, tripId);
    }

    /**
     * Fulfils the Gordian seats of an order when every seat in the trip basket is valid, otherwise
     * expires the invalid ones and re-queues. An exception thrown before the provider-call block,
     * such as a failed trip lookup, propagates to the caller without changing any status.
     */
    @Override
    public void gordianFulfill(String orderNo, String tripId) {


        // Loads the order's items that are not logically deleted and whose seat order is not
        // after-sale. The WHERE clause on the joined column also drops items with no matching
        // order, because a null isAfterSale never equals 0. Provider, currency and providerNo are
        // copied from the order onto each item, and items from every provider are loaded, not just
        // Gordian.
        List<MerchantCheckinSeatItem> merchantCheckinSeatItems =
                merchantCheckinSeatItemMapper.selectJoinList(MerchantCheckinSeatItem.class, new MPJLambdaWrapper<MerchantCheckinSeatItem>()
                        // select all MerchantCheckinSeatItem
                        .selectAll(MerchantCheckinSeatItem.class)
                        // select t2.provider
                        .selectAs(MerchantCheckinSeatOrder::getProvider, MerchantCheckinSeatItem::getSupplier)
                        // select t2.currency
                        .selectAs(MerchantCheckinSeatOrder::getCurrency, MerchantCheckinSeatItem::getCurrency)
                        // select t2.providerNo
                        .selectAs(MerchantCheckinSeatOrder::getProviderNo, MerchantCheckinSeatItem::getProviderNo)
                        // left join MerchantCheckinSeatOrder on merchantCheckinSeatOrderNo = merchantOrderNoRelate
                        .leftJoin(MerchantCheckinSeatOrder.class, MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, MerchantCheckinSeatItem::getMerchantOrderNoRelate)
                        // match condition
                        .eq(MerchantCheckinSeatItem::getOrderNo, orderNo)
                        .eq(MerchantCheckinSeatItem::getLogicalDelete, 0)
                        .eq(MerchantCheckinSeatOrder::getIsAfterSale, 0)
                );
        log.info("gordianFulfill merchantCheckinSeatItemList :{}", JSON.toJSONString(merchantCheckinSeatItems));
        // With no items there is nothing to fulfil, so the method returns without calling Gordian
        // or changing any status.
        if (CollectionUtils.isEmpty(merchantCheckinSeatItems)) {
            log.info("gordian fulfill merchantCheckinSeatItems is null orderNo:{},tripId: {}", orderNo, tripId);
            return;
        }

        log.info("gordian fulfill getTrip request : {}", tripId);
        ProviderResult<GordianGetTripResponse> basketContents = gordianSeatSelectorService.getTripDetails(tripId,true);
        log.info("gordian fulfill getTrip response : {}", JSON.toJSONString(basketContents));

        // A failed trip lookup throws instead of alerting; it is not caught here, so the seat
        // order keeps its current status.
        if (basketContents.isFailure()) {
            throw new RuntimeException("gordian fulfill getTrip failed, result : " + basketContents.getResultCodeMsg());
        }
        GordianGetTripResponse gordianGetTripResponse = basketContents.getBusinessObject();
        Map<String, BasketItem> basket = gordianGetTripResponse.getBasket();
        List<Passenger> passengersGordian = gordianGetTripResponse.getPassengers();
        // Maps Gordian's passenger id to this system's passenger id kept in the metadata key
        // "passengerId", so Gordian "p1" with metadata P001 maps p1→P001. toMap throws if two
        // Gordian passengers share an id.
        Map<String, String> gordianPassengerNoMap = passengersGordian.stream().collect(Collectors.toMap(k -> k.getPassengerId(), passengerValue -> {
            return (String) passengerValue.getMetadata().get("passengerId");
        }));
        // Unlike the lookup in gordianCheckBasket, this one also requires the seat order not to be
        // logically deleted.
        MerchantCheckinSeatOrder merchantCheckinSeatOrder = merchantCheckinSeatOrderService.lambdaQuery().eq(MerchantCheckinSeatOrder::getOrderNo, orderNo).eq(MerchantCheckinSeatOrder::getProviderNo, tripId).eq(MerchantCheckinSeatOrder::getProvider, SeatMapProviderEnum.GORDIAN.getName()).eq(MerchantCheckinSeatOrder::getLogicalDelete, 0).one();
        // mark seat items that are not valid as expired
        basket.values().stream().filter(item -> StringUtils.equalsIgnoreCase(item.getProductType(), "seat")).forEach(basketItem -> {
            // Only basket entries whose product type is "seat" (case-insensitive) reach this
            // point; other product types are never expired here.
            ProductDetails productDetails = basketItem.getProductDetails();
            // Hyphens are removed so the id matches the stored segmentNo, for example "SEG-1"
            // becomes "SEG1".
            String segmentId = productDetails.getSegmentId().replace("-", "");
            String passengerId = gordianPassengerNoMap.get(productDetails.getPassengerId());
            log.info("gordian fulfill check valid tripId:{},validStatus:{}", tripId, basketItem.getValidity().getStatus());
            // Any validity status other than VALID, compared case-insensitively, expires the
            // matching item, which is identified by order, seat order, segment and passenger.
            if (!StringUtils.equalsIgnoreCase(GordianStatusEnum.VALID.getName(), basketItem.getValidity().getStatus())) {
                // update the (orderNo segmentId passengerId).status to OrderStatusEnum.EXPIRED.getSupplierOrderCode()
                merchantCheckinSeatItemService.lambdaUpdate().set(MerchantCheckinSeatItem::getStatus, OrderStatusEnum.EXPIRED.getSupplierOrderCode()).eq(MerchantCheckinSeatItem::getOrderNo, orderNo).eq(MerchantCheckinSeatItem::getMerchantOrderNoRelate, merchantCheckinSeatOrder.getMerchantCheckinSeatOrderNo()).eq(MerchantCheckinSeatItem::getSegmentNo, segmentId).eq(MerchantCheckinSeatItem::getPassengerNo, passengerId).update();
            }
        });
        // check all seats are valid
        long unValidCount = basket.values().stream()
                .filter(item -> StringUtils.equalsIgnoreCase(item.getProductType(), "seat"))
                .filter(item -> !StringUtils.equalsIgnoreCase(item.getValidity().getStatus(), GordianStatusEnum.VALID.getName())).count();

        // Seats reported invalid keep fulfilment from proceeding. The method either schedules
        // another attempt or gives up with an alert, and in both cases leaves the seat order
        // status unchanged.
        if (unValidCount > 0) {
            // One counter per order number, shared by every retry of that order.
            RAtomicLong atomicLong = redissonClient.getAtomicLong("Gordian_Fulfill_Seat_" + orderNo);

            //设置缓存key过期时间
            atomicLong.expire(Duration.between(LocalDateTime.now(), LocalDateTime.now().plusMinutes(40)));
            // The 40-minute expiry is reset on each invalid pass, so the counter lasts as long as
            // retries keep arriving. getAndIncrement returns the previous value: passes that read
            // 0 to 29 publish a retry under the default limit of 30, and the pass that reads 30
            // falls through to the alert.
            long andAdd = atomicLong.getAndIncrement();
            if (andAdd < gordianFulfillMaxTimes) {
                // The message body carries only orderNo and tripId, the same two inputs this
                // method takes, for example {"orderNo":"O1","tripId":"T1"}.
                JSONObject oneMoreGordianFulfill = new JSONObject();
                oneMoreGordianFulfill.put("orderNo", orderNo);
                oneMoreGordianFulfill.put("tripId", tripId);

                // Published to Gordian_Fulfill_Topic so that fulfilment can run again after the
                // delay, when Gordian may report the seats as valid.
                commonProducer.sendMessageDelay("Gordian_Fulfill_Topic", oneMoreGordianFulfill.toJSONString(), 3000L, gordianSendTimeDelay);

                // The logged count is the value before this pass's increment.
                log.info("gordian fulfill getTrip has try fulFill {} times , orderNo :{} tripId : {}", andAdd, orderNo, tripId);
                return;
            }

            log.info("gordian fulfill getTrip has try fulFill {} times so over , orderNo :{} tripId : {}", andAdd, orderNo, tripId);
            log.info("gordian fulfill not all valid orderNo:{}", orderNo);
            // Retries are exhausted; the items already marked expired stay expired and the seat
            // order is left as it is.
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Supplier ancillary Gordian checkinSeat fulfill not all valid so no fulfill for User Order: " + orderNo);
            log.error("gordian fulfill not all valid orderNo:{},钉钉报警发送 : {} ,catch Supplier ancillary checkinSeat create failure : ", orderNo, b);
            return;
        }

        // multipleSupplier is true when the loaded items carry more than one distinct provider
        // value. It is computed before filtering and passed to the repository with the final
        // status.
        boolean multipleSupplier = false;
        List<String> providerList = merchantCheckinSeatItems.stream().map(item -> item.getProvider()).distinct().collect(Collectors.toList());
        log.info("gordian fulfill getTrip providerList :{}", JSON.toJSONString(providerList));
        if (providerList.size() > 1) {
            // when provider list > 1，it is multiple supplier
            multipleSupplier = true;
        }
        // keep only gordian supplier items
        // fulfill all seats , prepare order ticket
        merchantCheckinSeatItems = merchantCheckinSeatItems.stream().filter(item -> StringUtils.equals(item.getProvider(), SeatMapProviderEnum.GORDIAN.getName())).collect(Collectors.toList());

        // order passenger map of orderNo
        Map<String, OrderPassenger> orderPassengerMap = new HashMap<>();
        // Passengers keyed by passengerId; if two rows share an id, the later one replaces the
        // earlier in the map.
        List<OrderPassenger> orderPassengerList = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
        orderPassengerList.stream().forEach(orderPassenger -> {
            orderPassengerMap.put(orderPassenger.getPassengerId(), orderPassenger);
        });
        // order segment map of orderNo
        Map<String, OrderSegment> orderSegmentMap = new HashMap<>();
        // Segments keyed by segmentId, with the same last-one-wins behaviour on duplicate ids.
        List<OrderSegment> orderSegmentList = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).list();
        orderSegmentList.stream().forEach(orderSegment -> {
            orderSegmentMap.put(orderSegment.getSegmentId(), orderSegment);
        });
        // The first Gordian item's settle currency is applied to every passenger. This and the
        // later get(0) calls need at least one Gordian item left after the filter.
        String currency = merchantCheckinSeatItems.get(0).getSettleCurrency();
        CheckInAndSeatRequest checkInAndSeatRequest = new CheckInAndSeatRequest();
        // A fresh random trace id is generated on each call, so every retry sends a different one.
        checkInAndSeatRequest.setReferredTraceId(UUID.randomUUID().toString());
        // The request's order number is the seat merchant order number from merchantOrderNoRelate,
        // not the flight order number.
        checkInAndSeatRequest.setOrderNo(merchantCheckinSeatItems.get(0).getMerchantOrderNoRelate());
        checkInAndSeatRequest.setProvideCode(SeatMapProviderEnum.GORDIAN.getName());
        // Marked as not after-sale, matching the isAfterSale = 0 filter of the item query.
        checkInAndSeatRequest.setIsAfterSale("0");
        // merchantCheckinItem =================> checkInAndSeatPassenger
        List<CheckInAndSeatPassenger> passengers = new ArrayList<>();
        // The request holds this same list, so passengers added in the loop below appear in the
        // request without setting it again.
        checkInAndSeatRequest.setPassengers(passengers);
        List<OrderTicket> orderTickets = orderTicketService.lambdaQuery().eq(OrderTicket::getOrderNo, orderNo).list();
        // Tickets keyed as segmentId_passengerId, for example "S1_P001". toMap throws if the order
        // has two tickets with the same pair.
        Map<String, OrderTicket> segmentPassengerIdMap = orderTickets.stream().collect(Collectors.toMap(k -> k.getSegmentId() + "_" + k.getPassengerId(), v -> v));
        // get order contact
        List<OrderContact> orderContacts = orderContactService.lambdaQuery().eq(OrderContact::getOrderNo, orderNo).list();
        // Every passenger gets the email and phone of the first contact, so the order needs at
        // least one contact row.
        OrderContact orderContact = orderContacts.get(0);
        merchantCheckinSeatItems.forEach(merchantCheckinSeatItem -> {
            // The lookup key is built in the same segment_passenger format as the ticket map, from
            // the item's segmentNo and passengerNo.
            OrderTicket orderTicket = segmentPassengerIdMap.get(merchantCheckinSeatItem.getSegmentNo() + "_" + merchantCheckinSeatItem.getPassengerNo());
            CheckInAndSeatPassenger checkInAndSeatPassenger = new CheckInAndSeatPassenger();
            OrderPassenger orderPassenger = orderPassengerMap.get(merchantCheckinSeatItem.getPassengerNo());
            OrderSegment orderSegment = orderSegmentMap.get(merchantCheckinSeatItem.getSegmentNo());
            // ADT, CHD and INF map to adult, child and infant codes; any other type leaves ageType
            // unset.
            String passengerType = orderPassenger.getPassengerType();
            if (passengerType.equals("ADT")) {
                checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.ADULT.getGhCode());
            } else if (passengerType.equals("CHD")) {
                checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.CHILD.getGhCode());
            } else if (passengerType.equals("INF")) {
                checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.INFANT.getGhCode());
            }
            // Requires the passenger's birthday to be set, because format is called on it
            // directly.
            checkInAndSeatPassenger.setBirthday(orderPassenger.getBirthday().format(BIRTHDAY_FORMATTER));
            checkInAndSeatPassenger.setCardExpired(orderPassenger.getCardExpired());
            checkInAndSeatPassenger.setCardIssuePlace(orderPassenger.getCardIssuePlace());
            log.info("gordian fulfill orderNo : {}, cardType:{}, cardNum:{}", orderNo, orderPassenger.getCardType(), orderPassenger.getCardNo());
            // Document data is sent only when both type and number are non-blank. "Passport"
            // becomes "PP", "ID" stays "ID", and any other type is sent unchanged.
            if (StringUtils.isNotBlank(orderPassenger.getCardType()) && StringUtils.isNotBlank(orderPassenger.getCardNo())) {
                String cardType = orderPassenger.getCardType();
                if (StringUtils.equals("Passport", cardType)) {
                    cardType = "PP";
                } else if (StringUtils.equals("ID", cardType)) {
                    cardType = "ID";
                }
                checkInAndSeatPassenger.setCardType(cardType);
                checkInAndSeatPassenger.setCardNum(orderPassenger.getCardNo());
            }
            checkInAndSeatPassenger.setGender(orderPassenger.getPassengerGender());
            // Name is sent as last name, slash, first name, so "Doe" and "Jane" give "Doe/Jane".
            checkInAndSeatPassenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
            checkInAndSeatPassenger.setNationality(orderPassenger.getCountryCode());
            checkInAndSeatPassenger.setTicketNumber("");
            // Prefers the airline PNR; otherwise takes the first entry of the comma-separated pnr,
            // so "ABC123,DEF456" gives "ABC123".
            checkInAndSeatPassenger.setAirPNR(StringUtils.isNotBlank(orderTicket.getAirPnr()) ? orderTicket.getAirPnr() : orderTicket.getPnr().split(",")[0]);
            checkInAndSeatPassenger.setCurrency(currency);
            // Item type 1 is check-in and 2 is seat; any other value leaves the ancillary type
            // unset.
            if (1 == merchantCheckinSeatItem.getCheckinSeatItemType()) {
                checkInAndSeatPassenger.setAncillaryTypeEnum(AncillaryTypeEnum.CHECKIN);
            } else if (2 == merchantCheckinSeatItem.getCheckinSeatItemType()) {
                checkInAndSeatPassenger.setAncillaryTypeEnum(AncillaryTypeEnum.SEAT);
            }
            checkInAndSeatPassenger.setAmount(merchantCheckinSeatItem.getToPriceSettle().toString());
            checkInAndSeatPassenger.setFlightNo(orderSegment.getFlightNo());
            // Segment and passenger ids come from this system's order records, not from Gordian's
            // ids.
            checkInAndSeatPassenger.setSegmentId(orderSegment.getSegmentId());
            checkInAndSeatPassenger.setPassengerId(orderPassenger.getPassengerId());
            checkInAndSeatPassenger.setEmail(orderContact.getEmail());
            checkInAndSeatPassenger.setPhoneNumber(orderContact.getMobile());
            passengers.add(checkInAndSeatPassenger);
        });
        // Trip id and state hash are taken from the first item only, so all Gordian items are
        // expected to share one seat order.
        checkInAndSeatRequest.setTripId(merchantCheckinSeatItems.get(0).getProviderNo());
        checkInAndSeatRequest.setTripStateHash(merchantCheckinSeatItems.get(0).getTripStateHash());
        log.info("gordian fulfill seat request:{}", JSONObject.toJSONString(checkInAndSeatRequest));
        // These two identifiers select the seat order that the repository updates in every outcome
        // below.
        String checkinSeatOrderNo = merchantCheckinSeatItems.get(0).getMerchantCheckinSeatOrderNo();
        String checkinSeatMerchantOrderNo = merchantCheckinSeatItems.get(0).getMerchantOrderNoRelate();
        try {
            // An empty passenger list is turned into an exception so that it takes the same
            // failure path as a provider error.
            if (CollectionUtils.isEmpty(passengers)) {
                throw new RuntimeException("passengers 为null （全部没有pnr）");
            }
            //  order in provider
            log.info("gordian fulfill , 值机选座 provider 请求参数：{}", JSON.toJSONString(checkInAndSeatRequest));
            ProviderResult<OrderResult> order = checkInAndSeatService.order(checkInAndSeatRequest);
            log.info("gordian fulfill , 值机选座 provider 返回结果：{}", JSON.toJSONString(order));
            // Success moves the seat order to ISSUING with the current time, not to a final issued
            // status.
            if (order.isSuccess()) {
                OrderResult orderResult = order.getBusinessObject();
                String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);
                checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, OrderStatusEnum.ISSUING, tripId, issuedTime, multipleSupplier, true);
            } else {
                // A non-success result records ISSUANCE_FAILURE with no issued time and raises an
                // alert.
                checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, OrderStatusEnum.ISSUANCE_FAILURE, tripId, null, multipleSupplier, true);
                boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Seat Selection for User Order: " + orderNo + " Fulfill报错");
                log.error("gordian fulfill orderNo :{}, Supplier ancillary checkinSeat create failure：{} 钉钉报警发送：{}", orderNo, order.getResultCodeMsg(), b);
            }
        } catch (Exception e) {
            // Any exception inside the try, including one thrown by the provider call, records
            // ISSUANCE_FAILURE and alerts. It is not rethrown, so the caller sees a normal return.
            log.error("gordian fulfill merchantCheckinSeatOrderNo:{} 值机选座调用供应失败：", merchantCheckinSeatItems.get(0).getMerchantCheckinSeatOrderNo(), e);
            checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, OrderStatusEnum.ISSUANCE_FAILURE, tripId, null, multipleSupplier, true);
            boolean b = dingDingService.sendMessage(RobotType.CHECK_POLICY, "Gordian Seat Selection for User Order: " + orderNo + " Fulfill报错");
            log.error("gordian fulfill orderNo:{},钉钉报警发送 : {} ,catch Supplier ancillary checkinSeat create failure : ", orderNo, b, e);
        }
    }

    /**
     * 获取trip详情
     *
     * @param tripId gordian tripId
     * @return trip details, or null when the provider returns none
     */
    @Override
    public GordianGetTripResponse gordianGetTripDetails(String tripId) {
        log.info("gordianGetTripDetails tripId:{}", tripId);
        // Unlike gordianFulfill, this method does not check the result for failure; the caller
        // gets whatever business object the result holds.
        ProviderResult<GordianGetTripResponse> tripDetails = gordianSeatSelectorService.getTripDetails(tripId, true);
        log.info("gordianGetTripDetails tripId:{}, res:{}", tripId, JSON.toJSONString(tripDetails));
        return tripDetails.getBusinessObject();
    }

    /**
     * callback orderNo cancellationCompleted
     *
     * @param callback cancellation callback body
     * @return always true
     */
    @Override
    public Boolean gordianCancellationCompleted(String callback) {
        // The callback body is parsed with fastjson, so a malformed body surfaces as a parse
        // exception rather than a false result.
        log.info("gordianCancellationCompleted request:{}", callback);
        // parse the callback request
        GordianCallbackService gordianCallbackService = callbackString -> {
            GordianCancelCallbackRequest gordianCancelCallbackRequest = JSON.parseObject(callbackString, GordianCancelCallbackRequest.class);

            return true;
        };
        // The lambda is invoked immediately, and because it returns true, any body that parses
        // yields true.
        return gordianCallbackService.callback(callback);
    }

}
