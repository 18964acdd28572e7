/*
 * Manages baggage ancillary orders: it creates, resets and package-resets them under per-order
 * Redisson locks, cancels and lists them through BaggageDomainRepository, and places them with
 * suppliers. Supplier placement starts from a BaggageMessage and finds the parent order through
 * the biz-air supplier record. A spliced order only raises a DingDing alert. Otherwise the items
 * are grouped by supplier and then by supplier order number. Each group becomes one BaggageRequest
 * built from stored segments and passengers and is sent through the Dubbo BaggageService, and the
 * reply decides the status written back to the merchant baggage order.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.domain.message.BaggageMessage;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.CardTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.BaggageOrderReq;
import com.pribedor.flight.reservation.model.resp.BaggageOrder;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.BaggageOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequestPassenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequestSegment;
import com.pribedor.provider.aggregator.model.enums.PassengerTypeEnum;
import com.pribedor.provider.aggregator.model.enums.ProviderEnum;
import com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage.GloryHolidayBaggageAuxOrderInfo;
import com.pribedor.provider.aggregator.service.ancillary.BaggageService;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.DubboReference;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

/**
 * A Spring singleton whose fields hold only injected collaborators and constants, so all
 * per-request data lives in locals and lambda captures.
 */
@Service
public class BaggageDomain {
    /**
     * This static logger and the instance logger below use the same BaggageDomain category, so
     * output from either lands in the same place.
     */
    private static final Logger log = LoggerFactory.getLogger(BaggageDomain.class);
    private final Logger logger = LoggerFactory.getLogger(BaggageDomain.class);
    /**
     * Every create, reset, package reset, cancel and list call goes through this repository, and
     * so does each supplier-outcome status change.
     */
    @Resource
    private BaggageDomainRepository checkedBaggageDomainRepository;
    /**
     * With check=false, Dubbo lets the application start even when no BaggageService provider is
     * registered yet; the first call then fails if none is available.
     */
    @DubboReference(check = false, version = "1.0.0")
    private BaggageService baggageService;

    /**
     * Passenger birthdays go to the supplier as eight digits, year first.
     */
    private static final DateTimeFormatter BIRTHDAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Used to raise alerts through the EMAIL robot type for spliced orders and supplier failures;
     * the returned boolean is only written to the log.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    /**
     * Supplies the distributed locks keyed by order number that serialise create and reset calls
     * across instances.
     */
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    /**
     * Read in supplier placement to see whether a merchant baggage order is already ISSUED, in
     * which case no supplier call is made for its group.
     */
    @Autowired
    private IBaggageOrderService iBaggageOrderService;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderFlightService iOrderFlightService;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    /**
     * Creates a baggage order for the parent order under a distributed lock, so that concurrent
     * requests for the same order number run one at a time. It returns the repository's new
     * baggage order number, or null when the lock could not be obtained in time.
     */
    public String createBaggageOrder(BaggageOrderReq baggageOrderReq) throws Exception {
        // The create key has a different prefix from the reset keys, so a create and a reset for
        // the same order number do not block each other.
        String lockKey = "ancillary-BG" + baggageOrderReq.getOrderNo();
        RLock baggageLock = redissonClient.getLock(lockKey);
        String baggageOrderNo = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // Waits at most 10 seconds. Because no lease time is given, Redisson keeps the lock
            // until unlock. On timeout the repository is skipped and null is returned.
            boolean res = baggageLock.tryLock(10, TimeUnit.SECONDS);
            if (res) {
                baggageOrderNo = checkedBaggageDomainRepository.createBaggageOrder(baggageOrderReq);
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before rethrowing, so callers further up still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw ie;
        } catch (Exception e) {
            logger.error("createBaggageOrder error:", e);
            throw e;
        } finally {
            // Unlocks only when this thread holds the lock. After a failed or timed-out tryLock,
            // Redisson would otherwise throw IllegalMonitorStateException from unlock.
            if (baggageLock.isHeldByCurrentThread()) {
                baggageLock.unlock();
            }
            // Stopping in finally keeps the watch balanced on every path. The cost line below runs
            // only when nothing was thrown, and it includes the time spent waiting for the lock.
            stopWatch.stop();
        }
        logger.info("createBaggageOrder cost:{}", stopWatch.getTotalTimeMillis());
        return baggageOrderNo;
    }


    /**
     * Resets the baggage order of a parent order under its own lock key, using the same wait,
     * release and timing rules as create. It returns the repository's result, or null if the lock
     * was not obtained within 10 seconds.
     */
    public String resetBaggageOrder(String orderNo) throws Exception {
        String lockKey = "ancillary-BG-Reset" + orderNo;
        RLock baggageLock = redissonClient.getLock(lockKey);
        String resetBaggageOrder = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            boolean res = baggageLock.tryLock(10, TimeUnit.SECONDS);
            if (res) {
                resetBaggageOrder = checkedBaggageDomainRepository.resetBaggageOrder(orderNo);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw ie;
        } catch (Exception e) {
            logger.error("resetBaggageOrder error:", e);
            throw e;
        } finally {
            if (baggageLock.isHeldByCurrentThread()) {
                baggageLock.unlock();
            }
            stopWatch.stop();
        }
        logger.info("resetBaggageOrder cost:{}", stopWatch.getTotalTimeMillis());
        return resetBaggageOrder;
    }
    /**
     * Marks the baggage order CANCELED with no aux order number and no fourth value. It takes no
     * lock and returns the repository's int result unchanged.
     */
    public int cancelBaggageOrder(String baggageOrderNo){
        return checkedBaggageDomainRepository.alterBaggageOrder(baggageOrderNo, OrderStatusEnum.CANCELED,null,null);
    }
    /**
     * Lists the baggage orders of a parent order number, exactly as the repository returns them.
     */
    public List<BaggageOrder> getBaggageOrder (String orderNo){
        return checkedBaggageDomainRepository.getBaggageOrder(orderNo);
    }

    /**
     * Places the message's baggage items with their suppliers. For each supplier-order group it
     * builds one request, calls BaggageService, and records ISSUING, ISSUED or ISSUANCE_FAILURE on
     * the group's merchant baggage order. Groups whose order is already ISSUED are skipped.
     */
    public void baggageSupplierOrder(BaggageMessage baggageMessage) {

        log.info("baggageSupplierOrder baggageMessage:{}", JSON.toJSONString(baggageMessage));
        // Installs the message's product context first, because the trace id is written into this
        // same context further down.
        ProductContextHolder.setProductContext(baggageMessage.getProductContext());
        List<MerchantBaggageItem> merchantBaggageItems = baggageMessage.getMerchantBaggageItems();
        // The first item's bizNo stands for the whole message. An empty item list, or no matching
        // supplier record, makes get(0) throw IndexOutOfBoundsException.
        String bizNo = merchantBaggageItems.get(0).getBizNo();
        OrderBizAirSupplier bizAirSupplier = iOrderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>().
                eq(OrderBizAirSupplier::getBizNo, bizNo)).get(0);
        String orderNo = bizAirSupplier.getOrderNo();
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>()
                .eq(OrderBizAir::getOrderNo, orderNo));
        // A null splicing tag counts as 0, meaning not spliced.
        Integer splicingTag = orderBizAir.getSplicingTag();
        if (null == splicingTag) {
            splicingTag = 0;
        }
        // A spliced order (tag 1) only sends an alert asking staff to place the baggage order with
        // the supplier by hand. The method then returns with no supplier call and no status
        // change.
        if (1 == splicingTag) {
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, "User Order: " + orderNo + "为拼接订单, 行李单需客服人工联系供应生单");
            logger.info("baggageSupplierOrder is orderNo:{},splicingTag:{},钉钉发送报警b:{}", orderNo,splicingTag, b);
            return ;
        }

        // 此处不对订单状态进行处理
        // 从订单服务获取traceId信息
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        // Copies the parent order's trace id into the product context, so the supplier calls below
        // carry the same trace as the order.
        String traceId = orderGeneral.getTraceId();
        log.info("baggageSupplierOrder orderNo:{},traceId:{}", orderNo, traceId);
        ProductContextHolder.getProductContext().setTraceId(traceId);
        // Splits the items by supplier code. Each supplier's items then take one of three paths:
        // JustGo, Gordian, or every other supplier.
        Map<String, List<MerchantBaggageItem>> baggageSupplierMap = merchantBaggageItems.stream()
                .collect(Collectors.groupingBy(MerchantBaggageItem::getSupplier));
        // Duplicate passenger ids are harmless here, because they only feed the IN query below.
        List<String> passengerNos = merchantBaggageItems.stream().map(MerchantBaggageItem::getPassengerNo).collect(Collectors.toList());
        List<String> flightNos = merchantBaggageItems.stream().map(MerchantBaggageItem::getFlightNo).collect(Collectors.toList());
        Map<String, OrderPassenger> orderPassengerMap = new HashMap<>();
        // One IN query loads all passengers, keyed by passenger id. An item whose passenger is not
        // found later gets an empty passenger object attached to its segments.
        List<OrderPassenger> orderPassengerList = iOrderPassengerService.lambdaQuery().in(OrderPassenger::getPassengerId, passengerNos).list();
        orderPassengerList.stream().forEach(orderPassenger -> {
            orderPassengerMap.put(orderPassenger.getPassengerId(), orderPassenger);
        });
        // Preloads the segments of each flight id for the generic supplier branch. A flight id
        // repeated across items is queried again, and its later result replaces the earlier one in
        // the map.
        Map<String, List<OrderSegment>> orderSegmentListMap = new HashMap<>();
        for (String flightNo : flightNos) {
            List<OrderSegment> segmentList = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getFlightId, flightNo).list();
            orderSegmentListMap.put(flightNo, segmentList);
        }
        logger.info("baggageSupplierOrder方法,orderNo:{}, orderSegmentListMap:{}", orderNo, JSON.toJSONString(orderSegmentListMap));
        // The groupingBy map has no defined order, so supplier groups, and the supplier calls
        // within them, run in no fixed sequence.
        baggageSupplierMap.forEach((supplierCode, merchantBaggageItemSupplierBySupplierCode) -> {
            // An exact, case-sensitive match on either JustGo provider code selects this branch.
            // It re-reads segments sorted by departure, sets a trip type, and puts the price only
            // on the first leg.
            if (StringUtils.equals(supplierCode, ProviderEnum.JUST_GO_LCC.getProviderCode()) || StringUtils.equals(supplierCode, ProviderEnum.JUST_GO.getProviderCode())) {
                // One supplier request is made per supplier order number. The first item of each
                // group supplies the shared fields and the merchant baggage order number whose
                // status is updated.
                Map<String, List<MerchantBaggageItem>> merchantBaggageItemMapByMerchantBaggageOrderNo = merchantBaggageItemSupplierBySupplierCode.stream()
                        .collect(Collectors.groupingBy(MerchantBaggageItem::getSupplierOrderNo));
                merchantBaggageItemMapByMerchantBaggageOrderNo.forEach((supplierOrderNo, merchantBaggageItemsBySupplierOrderNo) -> {
                    MerchantBaggageItem merchantBaggageItemParam = merchantBaggageItemsBySupplierOrderNo.get(0);
                    // Loads the stored baggage order of the group's merchant baggage order number
                    // so that its status can be checked before any supplier call.
                    com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = iBaggageOrderService.getOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>()
                            .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getBaggageOrderNo, merchantBaggageItemParam.getMerchantBaggageOrderNo()));
                    // 若当前订单状态为已出票,不再调用供应商
                    if (OrderStatusEnum.ISSUED.getProductOrderCode() == baggageOrder.getStatus()) {
                        logger.info("baggageSupplierOrder方法,BaggageOrderNo:{},行李订单状态为ISSUED，不再调用供应商", merchantBaggageItemParam.getMerchantBaggageOrderNo());
                        return;
                    }
                    BaggageRequest baggageRequest = new BaggageRequest();
                    baggageRequest.setSupplierOrderNo(supplierOrderNo);
                    // The supplier API order number and the session id come from the parent
                    // order's biz-air supplier record, not from the item.
                    baggageRequest.setSupplierApiOrderNo(bizAirSupplier.getSupplierOrderNo());
                    baggageRequest.setProvideCode(supplierCode);
                    // The after-sale flag is sent as the string form of whatever value the item
                    // holds.
                    baggageRequest.setIsAfterSale(merchantBaggageItemParam.getIsAfterSale() + "");
                    baggageRequest.setSessionId(bizAirSupplier.getOrderSessionId());
                    // One list gathers the segments of every flight in this group. Each per-flight
                    // pass sets it on the request again, so after the last pass the request holds
                    // all of them.
                    List<BaggageRequestSegment> segments = new ArrayList<>();
                    //根据航段号分组数据；
                    Map<String, List<MerchantBaggageItem>> merchantBaggageItemMapByFlightNos = merchantBaggageItemsBySupplierOrderNo.stream().collect(Collectors.groupingBy(MerchantBaggageItem::getFlightNo));
                    // Within a supplier order, items are grouped by flight id, so each flight's
                    // legs are looked up once per group.
                    merchantBaggageItemMapByFlightNos.forEach((segmentFlightNo, merchantBaggageItemMapByFlightNo) -> {
                        // Sorting by departure puts the earliest leg first, which is the only leg
                        // that carries the item's price below.
                        List<OrderSegment> orderSegments = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getFlightId, segmentFlightNo)
                                .orderByAsc(OrderSegment::getDepDateTime).list();
                        // Reads the flight row to learn its trip type and its sequence within the
                        // order.
                        OrderFlight orderFlight = iOrderFlightService.lambdaQuery().eq(OrderFlight::getFlightId, segmentFlightNo).one();
                        // 往返行程的第二段为回程
                        String tripType = "1";
                        // Only the second flight of a round trip is marked "2" as the return. For
                        // example, a round trip with sequence 2 gives "2", while sequence 1 or a
                        // one-way flight gives "1".
                        if (StringUtils.equals(orderFlight.getTripType(), "round trip") && orderFlight.getFlightSequence() == 2) {
                            tripType = "2";
                        }
                        // Every item produces one request segment per leg. Two passengers on a
                        // three-leg flight therefore add six segments, each with its own
                        // passenger.
                        for (MerchantBaggageItem merchantBaggageItem : merchantBaggageItemMapByFlightNo) {
                            // The leg counter is fresh for each item and advances only when that
                            // item's passenger was found.
                            AtomicInteger segmentNo = new AtomicInteger(1);
                            for (OrderSegment segment : orderSegments) {
                                BaggageRequestSegment segmentSzjz = new BaggageRequestSegment();
                                segmentSzjz.setDepAirPort(segment.getDepAirportCode());
                                segmentSzjz.setArrAirPort(segment.getArrAirportCode());
                                // The departure time goes out as twelve digits: year, month, day,
                                // hour and minute.
                                segmentSzjz.setDepTime(segment.getDepDateTime().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
                                segmentSzjz.setFollowOrder(baggageMessage.isFollowOrder());
                                segmentSzjz.setFlightNumber(segment.getFlightNo());
                                BaggageRequestPassenger passenger = new BaggageRequestPassenger();
                                segmentSzjz.setTripType(tripType);
                                // When the passenger is unknown, the passenger object is left
                                // empty but is still attached to the segment and sent.
                                if (orderPassengerMap.containsKey(merchantBaggageItem.getPassengerNo())) {
                                    OrderPassenger orderPassenger = orderPassengerMap.get(merchantBaggageItem.getPassengerNo());

                                    // The name is sent as last name, a slash, then first name.
                                    passenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                                    String passengerType = orderPassenger.getPassengerType();
                                    // Passenger types other than ADT, CHD and INF leave the age
                                    // type unset.
                                    if ("ADT".equals(passengerType)) {
                                        passenger.setAgeType(PassengerTypeEnum.ADULT.getGhCode());
                                    } else if ("CHD".equals(passengerType)) {
                                        passenger.setAgeType(PassengerTypeEnum.CHILD.getGhCode());
                                    } else if ("INF".equals(passengerType)) {
                                        passenger.setAgeType(PassengerTypeEnum.INFANT.getGhCode());
                                    }
                                    passenger.setBirthday(orderPassenger.getBirthday().format(BIRTHDAY_FORMATTER));
                                    passenger.setGender(orderPassenger.getPassengerGender());
                                    String cardExpired = orderPassenger.getCardExpired();
                                    // Blank card expiry, issue place, number and type are left out
                                    // of the request rather than sent empty.
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(cardExpired)) {
                                        passenger.setCardExpired(cardExpired);
                                    }
                                    String cardIssuePlace = orderPassenger.getCardIssuePlace();
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(cardIssuePlace)) {
                                        passenger.setCardIssuePlace(cardIssuePlace);
                                    }
                                    String cardNo = orderPassenger.getCardNo();
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(cardNo)) {
                                        passenger.setCardNum(cardNo);
                                    }
                                    String cardType = orderPassenger.getCardType();
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(cardType)) {
                                        // The stored card type must be the name of a CardTypeEnum
                                        // constant. Enum.valueOf throws IllegalArgumentException
                                        // for any other name, and here that happens before the
                                        // supplier try block.
                                        passenger.setCardType(CardTypeEnum.valueOf(cardType).getValue());
                                    }
                                    passenger.setNationality(orderPassenger.getCountryCode());
                                    // 分段的金额只在第一段
                                    passenger.setBaggagePrice(segmentNo.get() == 1 ? merchantBaggageItem.getToPrice().floatValue() : Float.parseFloat("0"));
                                    passenger.setCurrency(merchantBaggageItem.getCurrency());
                                    // The rule detail is a JSON object whose piece, weight and way
                                    // entries are read as strings. A blank value keeps the
                                    // defaults: piece 0, weight 0 and an empty way.
                                    String ruleDetailMap = merchantBaggageItem.getRuleDetailMap();
                                    String piece = "0";
                                    String weight = "0";
                                    String way = "";
                                    if (StringUtils.isNotBlank(ruleDetailMap)) {
                                        Map map = JSONObject.parseObject(ruleDetailMap, Map.class);
                                        try {
                                            // A value that is not a string, such as a JSON number,
                                            // makes the cast throw ClassCastException, and the
                                            // default is used instead. A missing key yields null,
                                            // which the cast accepts.
                                            piece = (String) map.get("piece");
                                        } catch (Exception e) {
                                            piece = "0";
                                        }
                                        try {
                                            weight = (String) map.get("weight");
                                        } catch (Exception e) {
                                            weight = "0";
                                        }
                                        try {
                                            way = (String) map.get("way");
                                        } catch (Exception e) {
                                            // The way falls back to WEIGHTING only when the cast
                                            // fails. A missing key leaves it null.
                                            way = "WEIGHTING";
                                        }

                                    }
                                    // 1、按公斤(WEIGHTING)；2、按件(PIECE)
                                    passenger.setCountType("WEIGHTING".equals(way) ? 1 : 2);
                                    // Count type is 1 only for an exact "WEIGHTING" and 2 for
                                    // anything else, including an empty or null way. The piece
                                    // must parse as an integer; a null weight is sent as 0.
                                    passenger.setPiece(Integer.parseInt(piece));
                                    passenger.setWeight(weight == null ? 0 : Float.parseFloat(weight));
                                    // The counter moves on only after a found passenger, so the
                                    // price above lands on this item's first leg alone.
                                    segmentNo.incrementAndGet();
                                }

                                // The segment gets this item's passenger, whether filled in or
                                // empty, and is added to the group's shared segment list.
                                segmentSzjz.setPassenger(passenger);
                                segments.add(segmentSzjz);
                            }
                        }
                        baggageRequest.setSegments(segments);
                        log.info("baggageSupplierOrderService baggageRequest:{}", JSONObject.toJSONString(baggageRequest));
                    });
                    try {
                        // Only the supplier call and the status writes sit inside this try. A
                        // failure here is logged and alerted, and the remaining supplier-order
                        // groups still run.
                        ProviderResult<BaggageOrderResult> order = baggageService.order(baggageRequest);
                        log.info("baggageSupplierOrderService, 行李 provider 返回结果：{}", JSONObject.toJSONString(order));
                        // A successful JustGo reply records ISSUING rather than ISSUED, together
                        // with the supplier's aux order number.
                        if (order.isSuccess()) {
                            BaggageOrderResult orderResult = order.getBusinessObject();
                            checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(),
                                    OrderStatusEnum.ISSUING, orderResult.getAuxOrderNo(), null);

                        } else {
                            // An unsuccessful reply records ISSUANCE_FAILURE and sends an alert
                            // that carries the supplier's result message.
                            checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(),
                                    OrderStatusEnum.ISSUANCE_FAILURE, null, null);
                            boolean b1 = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary baggage creation failure for User Order: "
                                    + orderNo + " , merchantBaggageOrderNo: "
                                    + merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo()
                                    + " , Exception: " + order.getResultCodeMsg());
                            log.error("orderNo :{}, Supplier ancillary baggage create failure : {} 钉钉报警发送 : {}", orderNo, order.getResultCodeMsg(), b1);
                        }
                    } catch (Exception e) {
                        // A thrown exception only logs and alerts. Unlike the unsuccessful-reply
                        // path, it leaves the baggage order status unchanged.
                        log.error("merchantBaggageOrderNo:{} 行李调用供应失败：", merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(), e);
                        boolean b1 = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary baggage creation failure for User Order: "
                                + orderNo + " , merchantBaggageOrderNo: "
                                + merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo()
                                + " , Exception: " + e);
                        log.error("orderNo :{}, catch Supplier ancillary baggage create failure : {} 钉钉报警发送 : {}", orderNo, e, b1);
                    }
                });

            } else if (supplierCode.equalsIgnoreCase(ProviderEnum.GORDIAN_WIDGET.getProviderCode())) {
                // Gordian items, matched ignoring case, are only logged. No request is built and
                // no status is changed in this method.
                logger.info("baggageSupplierOrder方法,orderNo:{},行李供应商是gordian，单独调用供应商", orderNo);
            } else {
                // For all other suppliers, the items get the same supplier-order grouping.
                // Segments come from the preloaded map in query order, and each carries a 1-based
                // index and a product type. Every leg carries the full item price.
                Map<String, List<MerchantBaggageItem>> merchantBaggageItemMapByMerchantBaggageOrderNo = merchantBaggageItemSupplierBySupplierCode
                        .stream().collect(Collectors.groupingBy(MerchantBaggageItem::getSupplierOrderNo));
                merchantBaggageItemMapByMerchantBaggageOrderNo.forEach((supplierOrderNo, merchantBaggageItemsBySupplierOrderNo) -> {
                    MerchantBaggageItem merchantBaggageItemParam = merchantBaggageItemsBySupplierOrderNo.get(0);
                    // Reads the group's stored baggage order to check its status, as in the JustGo
                    // branch.
                    com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = iBaggageOrderService.getOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>()
                            .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getBaggageOrderNo, merchantBaggageItemParam.getMerchantBaggageOrderNo()));
                    // 若当前订单状态为已出票,不再调用供应商
                    if (OrderStatusEnum.ISSUED.getProductOrderCode() == baggageOrder.getStatus()) {
                        logger.info("baggageSupplierOrder方法,BaggageOrderNo:{},行李订单状态为ISSUED，不再调用供应商", merchantBaggageItemParam.getMerchantBaggageOrderNo());
                        return;
                    }
                    BaggageRequest baggageRequest = new BaggageRequest();
                    baggageRequest.setSupplierOrderNo(supplierOrderNo);
                    // As in the JustGo branch, the API order number and session id come from the
                    // biz-air supplier record.
                    baggageRequest.setSupplierApiOrderNo(bizAirSupplier.getSupplierOrderNo());
                    baggageRequest.setProvideCode(supplierCode);
                    baggageRequest.setIsAfterSale(merchantBaggageItemParam.getIsAfterSale() + "");
                    baggageRequest.setSessionId(bizAirSupplier.getOrderSessionId());
                    List<BaggageRequestSegment> segments = new ArrayList<>();
                    // Groups this supplier order's items by flight id. All of their segments
                    // collect in the single list declared above.
                    Map<String, List<MerchantBaggageItem>> merchantBaggageItemMapBySegmentNo = merchantBaggageItemsBySupplierOrderNo
                            .stream().collect(Collectors.groupingBy(MerchantBaggageItem::getFlightNo));
                    merchantBaggageItemMapBySegmentNo.forEach((segmentFlightNo, merchantBaggageItemsBySegmentNo) -> {
                        for (MerchantBaggageItem merchantBaggageItem : merchantBaggageItemsBySegmentNo) {
                            // Every flight id in the message was loaded into the map earlier, so
                            // this lookup finds a list, possibly an empty one that adds no
                            // segments.
                            if (orderSegmentListMap.containsKey(segmentFlightNo)) {
                                List<OrderSegment> orderSegments = orderSegmentListMap.get(segmentFlightNo);
                                // The index restarts at 1 for each item, so each passenger's legs
                                // are numbered 1, 2, 3 in the order the query returned them.
                                int i = 1;
                                for (OrderSegment orderSegment : orderSegments) {
                                    BaggageRequestSegment segment = new BaggageRequestSegment();
                                    segment.setDepAirPort(orderSegment.getDepAirportCode());
                                    segment.setArrAirPort(orderSegment.getArrAirportCode());
                                    segment.setFollowOrder(baggageMessage.isFollowOrder());
                                    segment.setFlightNumber(orderSegment.getFlightNo());
                                    segment.setSegmentIndex(i);
                                    i++;
                                    BaggageRequestPassenger passenger = new BaggageRequestPassenger();
                                    if (orderPassengerMap.containsKey(merchantBaggageItem.getPassengerNo())) {
                                        OrderPassenger orderPassenger = orderPassengerMap.get(merchantBaggageItem.getPassengerNo());

                                        passenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                                        String passengerType = orderPassenger.getPassengerType();
                                        if ("ADT".equals(passengerType)) {
                                            passenger.setAgeType(PassengerTypeEnum.ADULT.getGhCode());
                                        } else if ("CHD".equals(passengerType)) {
                                            passenger.setAgeType(PassengerTypeEnum.CHILD.getGhCode());
                                        } else if ("INF".equals(passengerType)) {
                                            passenger.setAgeType(PassengerTypeEnum.INFANT.getGhCode());
                                        }
                                        // Birthday and card fields follow the same formatting and
                                        // blank-skipping rules as the JustGo branch.
                                        passenger.setBirthday(orderPassenger.getBirthday().format(BIRTHDAY_FORMATTER));
                                        passenger.setGender(orderPassenger.getPassengerGender());
                                        String cardExpired = orderPassenger.getCardExpired();
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(cardExpired)) {
                                            passenger.setCardExpired(cardExpired);
                                        }
                                        String cardIssuePlace = orderPassenger.getCardIssuePlace();
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(cardIssuePlace)) {
                                            passenger.setCardIssuePlace(cardIssuePlace);
                                        }
                                        String cardNo = orderPassenger.getCardNo();
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(cardNo)) {
                                            passenger.setCardNum(cardNo);
                                        }
                                        String cardType = orderPassenger.getCardType();
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(cardType)) {
                                            passenger.setCardType(CardTypeEnum.valueOf(cardType).getValue());
                                        }
                                        passenger.setNationality(orderPassenger.getCountryCode());
                                        // Unlike the JustGo branch, each leg carries the item's
                                        // full price. An item priced 30 on a three-leg flight is
                                        // sent as 30 on all three legs.
                                        passenger.setBaggagePrice(merchantBaggageItem.getToPrice().floatValue());
                                        passenger.setCurrency(merchantBaggageItem.getCurrency());
                                        String ruleDetailMap = merchantBaggageItem.getRuleDetailMap();
                                        String piece = "0";
                                        String weight = "0";
                                        String way = "";
                                        // These values are cast without a try, so a non-string
                                        // value throws ClassCastException here, outside the
                                        // supplier try block.
                                        if (StringUtils.isNotBlank(ruleDetailMap)) {
                                            Map map = JSONObject.parseObject(ruleDetailMap, Map.class);
                                            piece = (String) map.get("piece");
                                            weight = (String) map.get("weight");
                                            way = (String) map.get("way");
                                        }
                                        // Weighted rules send the total weight and piece -1. For
                                        // example, piece "2" and weight "23" give count type 1 and
                                        // weight 46.0. Both values must be present, because
                                        // Double.parseDouble throws NullPointerException on null.
                                        if ("WEIGHTING".equals(way)) {
                                            passenger.setCountType(1);
                                            passenger.setPiece(-1);
                                            double pieceDouble = Double.parseDouble(piece);
                                            double weightDouble = Double.parseDouble(weight);
                                            double weightTotal = pieceDouble * weightDouble;
                                            log.info("pieceDouble={},weightDouble={},weightTotal={}", pieceDouble, weightDouble, weightTotal);
                                            passenger.setWeight(Float.parseFloat(String.valueOf(weightTotal)));
                                        } else if ("PIECE".equals(way)) {
                                            passenger.setCountType(2);
                                            passenger.setPiece(Integer.parseInt(piece));
                                            double pieceDouble = Double.parseDouble(piece);
                                            if (weight != null) {
                                                double weightDouble = Double.parseDouble(weight);
                                                double weightTotal = pieceDouble * weightDouble;
                                                log.info("pieceDouble={},weightDouble={},weightTotal={}", pieceDouble, weightDouble, weightTotal);
                                                passenger.setWeight(Float.parseFloat(String.valueOf(weightTotal)));
                                            }
                                        }

                                    }

                                    segment.setPassenger(passenger);
                                    // The category text is mapped through BaggageCategoryEnum.
                                    // CHECKED_BAGGAGE gives product type 1, and any other result
                                    // gives 2.
                                    String baggageCategory = merchantBaggageItem.getBaggageCategory();
                                    BaggageCategoryEnum baggageCategoryEnum = BaggageCategoryEnum.valueOfMsg(baggageCategory);
                                    segment.setProductType(BaggageCategoryEnum.CHECKED_BAGGAGE.equals(baggageCategoryEnum) ? 1 : 2);
                                    segments.add(segment);
                                }
                            }
                        }
                    });
                    // The segments are set once, after every flight of the group has added its
                    // legs.
                    baggageRequest.setSegments(segments);
                    log.info("baggageSupplierOrderService baggageRequest:{}", JSONObject.toJSONString(baggageRequest));
                    try {
                        ProviderResult<BaggageOrderResult> order = baggageService.order(baggageRequest);
                        log.info("baggageSupplierOrderService, 行李 provider 返回结果：{}", JSONObject.toJSONString(order));
                        if (order.isSuccess()) {
                            // The status becomes ISSUING when the supplier code matches either
                            // JustGo code ignoring case, and ISSUED otherwise.
                            boolean isJustGoLcc = false;

                            if (supplierCode.equalsIgnoreCase(ProviderEnum.JUST_GO_LCC.getProviderCode())) {
                                isJustGoLcc = true;
                            }
                            if (supplierCode.equalsIgnoreCase(ProviderEnum.JUST_GO.getProviderCode())) {
                                isJustGoLcc = true;
                            }

                            BaggageOrderResult orderResult = order.getBusinessObject();
                            List<GloryHolidayBaggageAuxOrderInfo> auxOrderInfo = orderResult.getAuxOrderInfo();
                            String auxOrderNo;
                            // With two or more aux orders their numbers are joined with commas, so
                            // entries "A1" and "A2" give "A1,A2". With zero or one entry, the
                            // reply's single aux order number is used.
                            if (auxOrderInfo.size() > 1) {  // 若自增订单的辅营订单集合超过一个,将list集合的order_number用逗号拼装后返回
                                auxOrderNo = auxOrderInfo.stream().map(GloryHolidayBaggageAuxOrderInfo::getOrder_number).collect(Collectors.joining(","));
                            } else {
                                auxOrderNo = orderResult.getAuxOrderNo();
                            }
                            // The status and aux order number are written on the first item's
                            // merchant baggage order, which stands for the whole supplier-order
                            // group.
                            checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(),
                                    isJustGoLcc ? OrderStatusEnum.ISSUING : OrderStatusEnum.ISSUED, auxOrderNo, null);

                        } else {
                            // An unsuccessful reply records ISSUANCE_FAILURE and alerts with the
                            // result message. A thrown exception below only logs and alerts.
                            checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(),
                                    OrderStatusEnum.ISSUANCE_FAILURE, null, null);
                            boolean b1 = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary baggage creation failure for User Order: "
                                    + orderNo + " , merchantBaggageOrderNo: "
                                    + merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo()
                                    + " , Exception: " + order.getResultCodeMsg());
                            log.error("orderNo :{}, Supplier ancillary baggage create failure : {} 钉钉报警发送 : {}", orderNo, order.getResultCodeMsg(), b1);
                        }
                    } catch (Exception e) {
                        log.error("merchantBaggageOrderNo:{} 行李调用供应失败：", merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo(), e);
                        boolean b1 = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary baggage creation failure for User Order: "
                                + orderNo + " , merchantBaggageOrderNo: "
                                + merchantBaggageItemsBySupplierOrderNo.get(0).getMerchantBaggageOrderNo()
                                + " , Exception: " + e);
                        log.error("orderNo :{}, catch Supplier ancillary baggage create failure : {} 钉钉报警发送 : {}", orderNo, e, b1);
                    }
                });
            }
        });
    }

    /**
     * Resets the package baggage order under a third lock key, separate from the create and reset
     * keys. It follows the same 10-second wait and holder-only unlock, and it also logs an
     * interruption before rethrowing it.
     */
    public String resetPackageBaggageOrder(String orderNo) throws Exception {
        String baggageOrderNo = null;
        String lockKey = "ancillary-Package-BG-Reset" + orderNo;
        RLock baggageLock = redissonClient.getLock(lockKey);
        // 获取锁结果
        boolean res;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // The result is null when the lock is not obtained within 10 seconds; in that case the
            // repository is never called.
            res = baggageLock.tryLock(10, TimeUnit.SECONDS);
            if (res) {
                baggageOrderNo = checkedBaggageDomainRepository.resetPackageBaggageOrder(orderNo);
            }
        } catch (InterruptedException ie) {
            logger.error("resetPackageBaggageOrder error:", ie);
            Thread.currentThread().interrupt();
            throw ie;
        } catch (Exception e) {
            logger.error("resetPackageBaggageOrder error:", e);
            throw e;
        } finally {
            if (baggageLock.isHeldByCurrentThread()) {
                baggageLock.unlock();
            }
            stopWatch.stop();
        }
        logger.info("resetPackageBaggageOrder cost:{}", stopWatch.getTotalTimeMillis());
        return baggageOrderNo;
    }
}
