/*
 * Creates, resets, cancels and reads check-in and seat-selection ancillary orders, and books them
 * with suppliers. Create and reset wait up to ten seconds for a per-order Redisson lock and then
 * call CheckinSeatDomainRepository; cancel and lookup call it directly. checkInSeatSupplierOrder
 * takes a CheckInAndSeatMessage and first loads the order's supplier row, passengers and segments.
 * It groups the message items by supplier code and sends one CheckInAndSeatRequest per group
 * through the Dubbo CheckInAndSeatService. The outcome is written back as ISSUED, ISSUING or
 * ISSUANCE_FAILURE, and a success can also re-price a previously bundled check-in order through
 * the MyBatis-Plus item and order services.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.ancillary.model.enums.SeatMapProviderEnum;
import com.pribedor.flight.reservation.domain.message.CheckInAndSeatMessage;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderResetReq;
import com.pribedor.flight.reservation.model.resp.CheckinSeatOrder;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatPassenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatRequest;
import com.pribedor.provider.aggregator.model.enums.AncillaryTypeEnum;
import com.pribedor.provider.aggregator.model.enums.PassengerTypeEnum;
import com.pribedor.provider.aggregator.model.enums.ProviderEnum;
import com.pribedor.provider.aggregator.model.enums.SeatTypeEnum;
import com.pribedor.provider.aggregator.service.ancillary.CheckInAndSeatService;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

/**
 * Spring singleton whose only fields are injected collaborators and constants, so concurrent
 * callers share no per-request state here; the Redisson locks are what keep two create or two
 * reset calls on one order from running together.
 */
@Service
public class CheckinSeatDomain {

    /**
     * Used by checkInSeatSupplierOrder, while the lock-wrapped methods log through the instance
     * logger below; both write under this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(CheckinSeatDomain.class);
    private final Logger logger = LoggerFactory.getLogger(CheckinSeatDomain.class);

    @Resource
    private CheckinSeatDomainRepository checkinSeatDomainRepository;

    /**
     * With check = false, Dubbo does not fail application startup when no provider of this
     * interface is reachable, so an unavailable service shows up only when a method is actually
     * called.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CheckInAndSeatService checkInAndSeatService;
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;
    @DubboReference(version = "1.0.0", check = false)
    private GordianSeatSelectorService gordianSeatSelectorService;

    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;
    @Autowired
    private ICheckinSeatOrderItemService checkinSeatOrderItemService;
    @Autowired
    private IMerchantCheckinSeatItemService iMerchantCheckinSeatItemService;
    @Autowired
    private IMerchantCheckinSeatOrderService iMerchantCheckinSeatOrderService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;
    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;

    @Autowired
    private RedissonClient redissonClient;

    /**
     * Passenger birthdays go to the supplier as eight digits, year then month then day, with no
     * separators.
     */
    private static final DateTimeFormatter BIRTHDAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Formats the single issued timestamp that a successful supplier call writes onto each of its
     * merchant orders, date and time separated by a space.
     */
    private static final DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 加锁创建值机选座订单
     *
     * @param checkinSeatOrderReq 请求参数
     * @return java.lang.String 返回值机选座订单号，未获取到锁时返回null
     */
    public String createCheckinSeatOrder(
            CheckinSeatOrderReq checkinSeatOrderReq) throws Exception {
        // The prefix is joined to the order number with no separator, so every create request for
        // the same order contends for one lock, while reset uses a different prefix and never
        // waits on a create.
        String lockKey = "ancillary-CKI" + checkinSeatOrderReq.getOrderNo();
        RLock checkinSeatLock = redissonClient.getLock(lockKey);
        String checkinSeatOrderNo = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // Waits at most ten seconds; if the lock is not obtained the repository is never
            // called and null is returned, so callers must treat null as "busy", not as an error.
            if (checkinSeatLock.tryLock(10, TimeUnit.SECONDS)) {
                checkinSeatOrderNo = checkinSeatDomainRepository.createCheckinSeatOrder(checkinSeatOrderReq);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so code further up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.error("createCheckinSeatOrder error:", e);
            throw e;
        } finally {
            // Releasing only when this thread holds the lock covers the timeout case, where the
            // lock was never acquired and must not be unlocked.
            if (checkinSeatLock.isHeldByCurrentThread()) {
                checkinSeatLock.unlock();
            }
            // Stopped in finally so the watch is always closed, but the cost line below is logged
            // only when the method returns normally.
            stopWatch.stop();
        }
        logger.info("createCheckinSeatOrder cost:{}", stopWatch.getTotalTimeMillis());
        return checkinSeatOrderNo;
    }

    /**
     * Same lock, timeout and cleanup pattern as create, under its own key; returns the
     * repository's result, or null when the lock cannot be obtained within ten seconds.
     */
    public String resetCheckinSeatOrder(
            CheckinSeatOrderResetReq checkinSeatOrderResetReq) throws Exception {
        String orderNo = checkinSeatOrderResetReq.getOrderNo();
        // 操作前加锁
        String lockKey = "ancillary-CKI-Reset" + orderNo;
        RLock checkinSeatLock = redissonClient.getLock(lockKey);
        String resetBaggageOrder = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            if (checkinSeatLock.tryLock(10, TimeUnit.SECONDS)) {
                resetBaggageOrder = checkinSeatDomainRepository.resetCheckinSeatOrder(checkinSeatOrderResetReq);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.error("resetCheckinSeatOrder error:", e);
            throw e;
        } finally {
            if (checkinSeatLock.isHeldByCurrentThread()) {
                checkinSeatLock.unlock();
            }
            stopWatch.stop();
        }
        logger.info("resetCheckinSeatOrder cost:{}", stopWatch.getTotalTimeMillis());
        return resetBaggageOrder;
    }

    /**
     * Runs without a lock and passes CANCELED with null merchant order number, supplier order
     * number and issued time and both flags false; the int is whatever the repository returns.
     */
    public int cancelCheckinSeatOrder(String checkinSeatOrderNo) {
        return checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, null, OrderStatusEnum.CANCELED, null, null, false, false);
    }

    /**
     * Plain pass-through to the repository with no lock or checks.
     */
    public List<CheckinSeatOrder> getCheckinSeatOrder(String checkinSeatOrderNo) {
        return checkinSeatDomainRepository.getCheckinSeatOrder(checkinSeatOrderNo);
    }

    /**
     * Consumer of CheckInAndSeatMessage; the message must carry at least one item, and all items
     * are assumed to belong to the same user order because only the first item's order number and
     * currency are read.
     */
    public void checkInSeatSupplierOrder(CheckInAndSeatMessage checkInAndSeatMessage) {
        log.info("checkInSeatSupplierOrder checkInAndSeatMessage:{}", JSON.toJSONString(checkInAndSeatMessage));
        //设置context
        ProductContextHolder.setProductContext(checkInAndSeatMessage.getProductContext());
        // The first item's currency is applied to every passenger in every supplier group; an
        // empty item list throws IndexOutOfBoundsException here, before any remote call.
        String currency = checkInAndSeatMessage.getMerchantCheckinSeatItems().get(0).getCurrency();
        // 获取子订单项
        List<MerchantCheckinSeatItem> merchantCheckinSeatItems = checkInAndSeatMessage.getMerchantCheckinSeatItems();
        //根据供应商编码拆分
        Map<String, List<MerchantCheckinSeatItem>> checkInSeatSupplierMap = merchantCheckinSeatItems.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getSupplier));

        // Routing is looked up per supplier code when a request is built; a code with no entry in
        // this map sends a null routing.
        Map<String, Routing> supplierRouting = checkInAndSeatMessage.getSupplierRouting();
        // Read only after a group's supplier call succeeds, where it decides whether the older
        // bundled check-in order is re-priced.
        Boolean bundleExistCheckin = checkInAndSeatMessage.getBundleExistCheckin();
        // Every database lookup below is filtered by this one order number.
        String orderNo = merchantCheckinSeatItems.get(0).getOrderNo();
        //获取供应订单号 和 session
        List<OrderBizAirSupplier> orderBizAirSupplierList = iOrderBizAirSupplierService.lambdaQuery().eq(OrderBizAirSupplier::getOrderNo, orderNo).list();
        // Only the first supplier row is used for supplier order number, session and supplier
        // name, even if the order has several rows; an empty result throws here.
        String supplierOrderNo = orderBizAirSupplierList.get(0).getSupplierOrderNo();
        String sessionId = orderBizAirSupplierList.get(0).getOrderSessionId();
        String supplier = orderBizAirSupplierList.get(0).getSupplier();
        //供应商名称映射为 providerId
        String providerId;
        // Three supplier names are translated to fixed provider ids; any other supplier value,
        // including null, is passed on unchanged as the provider id.
        if (StrUtil.equals("GloryHoliday", supplier)) {
            providerId = "GH_C";
        } else if (StrUtil.equals("GloryFare", supplier)) {
            providerId = "GH_S";
        } else if (StrUtil.equals("GloryFare2", supplier)) {
            providerId = "GH_F";
        } else {
            providerId = supplier;
        }

        Map<String, OrderPassenger> orderPassengerMap = new HashMap<>();
        List<OrderPassenger> orderPassengerList = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
        // Keyed by passenger id so each item can find its passenger by getPassengerNo; with
        // duplicate ids the row listed last wins.
        orderPassengerList.stream().forEach(orderPassenger -> orderPassengerMap.put(orderPassenger.getPassengerId(), orderPassenger));
        Map<String, OrderSegment> orderSegmentMap = new HashMap<>();
        List<OrderSegment> orderSegmentList = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).list();
        orderSegmentList.stream().forEach(orderSegment -> orderSegmentMap.put(orderSegment.getSegmentId(), orderSegment));

        // Counts distinct item providers, not supplier codes: providers A, A and B give two
        // distinct values, so every status update below is told the order spans several suppliers.
        boolean multipleSupplier = false;
        List<String> providerList = merchantCheckinSeatItems.stream().map(MerchantCheckinSeatItem::getProvider).distinct().collect(Collectors.toList());
        if (providerList.size() > 1) {
            multipleSupplier = true;
        }

        // True when any item's provider is the seat-map provider that the loop below skips; it is
        // passed to every status update, including those for the other groups.
        boolean includeGordian = providerList.contains(SeatMapProviderEnum.GORDIAN.getName());

        //按照供应商拆单请求
        boolean finalMultipleSupplier = multipleSupplier;
        // Each map entry is one supplier code with its items; groups are handled one after
        // another, and a failure in one group is caught inside its own iteration and does not stop
        // the rest.
        checkInSeatSupplierMap.forEach((supplierCode, merchantCheckinSeatItemsSplitSupplier) -> {
            // Items of the seat-map provider named by SeatMapProviderEnum.GORDIAN get no supplier
            // request here and are only logged in the else branch.
            if (!StringUtils.equals(SeatMapProviderEnum.GORDIAN.getName(), supplierCode)) {
                //请求值机选座
                CheckInAndSeatRequest checkInAndSeatRequest = new CheckInAndSeatRequest();
                // A fresh random UUID per supplier request, so each group's call can be traced on
                // its own.
                checkInAndSeatRequest.setReferredTraceId(UUID.randomUUID().toString());
                checkInAndSeatRequest.setProviderId(providerId);
                checkInAndSeatRequest.setPlatformInfo(checkInAndSeatMessage.getPlatformInfo());
                // The request's order number is the merchant order number of the group's first
                // item, not the user order number.
                checkInAndSeatRequest.setOrderNo(merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantOrderNoRelate());
                // A missing supplier order number is sent as an empty string instead of null.
                checkInAndSeatRequest.setSupplierOrderNo(StringUtils.isEmpty(supplierOrderNo) ? "" : supplierOrderNo);
                checkInAndSeatRequest.setProvideCode(supplierCode);
                checkInAndSeatRequest.setRouting(supplierRouting.get(supplierCode));
                checkInAndSeatRequest.setSessionId(sessionId);
                checkInAndSeatRequest.setIsAfterSale(checkInAndSeatMessage.getIsAfterSale());
                // 组装乘机人
                List<CheckInAndSeatPassenger> passengers = new ArrayList<>();
                checkInAndSeatRequest.setPassengers(passengers);
                //组装乘机人
                merchantCheckinSeatItemsSplitSupplier.forEach(merchantCheckinSeatItem -> {
                    CheckInAndSeatPassenger checkInAndSeatPassenger = new CheckInAndSeatPassenger();
                    // Items are matched to passenger and segment rows by their passenger and
                    // segment numbers; unmatched numbers give null.
                    OrderPassenger orderPassenger = orderPassengerMap.get(merchantCheckinSeatItem.getPassengerNo());
                    OrderSegment orderSegment = orderSegmentMap.get(merchantCheckinSeatItem.getSegmentNo());
                    String passengerType = orderPassenger.getPassengerType();
                    // Passenger types other than ADT, CHD and INF leave the age type unset instead
                    // of failing.
                    if (passengerType.equals("ADT")) {
                        checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.ADULT.getGhCode());
                    } else if (passengerType.equals("CHD")) {
                        checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.CHILD.getGhCode());
                    } else if (passengerType.equals("INF")) {
                        checkInAndSeatPassenger.setAgeType(PassengerTypeEnum.INFANT.getGhCode());
                    }
                    // The birthday is formatted with BIRTHDAY_FORMATTER, so it must be non-null.
                    checkInAndSeatPassenger.setBirthday(orderPassenger.getBirthday().format(BIRTHDAY_FORMATTER));
                    checkInAndSeatPassenger.setCardExpired(orderPassenger.getCardExpired());
                    checkInAndSeatPassenger.setCardIssuePlace(orderPassenger.getCardIssuePlace());
                    // 证件号只记录末4位
                    log.info("orderNo : {}, cardType:{}, cardNum:{}", orderNo, orderPassenger.getCardType(), StringUtils.right(orderPassenger.getCardNo(), 4));
                    // Card type and number are sent only as a pair and only when both are
                    // non-blank; "Passport" becomes "PP" and any other type is sent as stored.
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
                    // Name is surname, slash, given name, for example LAST/FIRST.
                    checkInAndSeatPassenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                    checkInAndSeatPassenger.setNationality(orderPassenger.getCountryCode());
                    // Ticket number is always sent empty.
                    checkInAndSeatPassenger.setTicketNumber("");
                    checkInAndSeatPassenger.setCurrency(currency);
                    // 1: 值机, 2: 选座
                    if (1 == merchantCheckinSeatItem.getCheckinSeatItemType().intValue()) {
                        checkInAndSeatPassenger.setAncillaryTypeEnum(AncillaryTypeEnum.CHECKIN);
                    } else if (2 == merchantCheckinSeatItem.getCheckinSeatItemType().intValue()) {
                        checkInAndSeatPassenger.setAncillaryTypeEnum(AncillaryTypeEnum.SEAT);
                        // EXTRA_LEGROOM maps to Union because the general rule would build
                        // "Extra_legroom"; any other value is lower-cased and capitalised, so
                        // "WINDOW" becomes "Window", and a result that is not a SeatTypeEnum
                        // constant makes valueOf throw IllegalArgumentException, which the catch
                        // below turns into a failed group.
                        if (StringUtils.equals("EXTRA_LEGROOM", merchantCheckinSeatItem.getSeatType())) {
                            checkInAndSeatPassenger.setSeatTypeEnum(SeatTypeEnum.valueOf("Union"));
                        } else {
                            checkInAndSeatPassenger.setSeatTypeEnum(SeatTypeEnum.valueOf(StringUtils.capitalize(merchantCheckinSeatItem.getSeatType().toLowerCase())));
                        }
                    }
                    // The amount sent is the item's toPrice as a string, in the single currency
                    // chosen at the top.
                    checkInAndSeatPassenger.setAmount(merchantCheckinSeatItem.getToPrice().toString());
                    // Flight number comes from the segment matched to this item.
                    checkInAndSeatPassenger.setFlightNo(orderSegment.getFlightNo());
                    passengers.add(checkInAndSeatPassenger);
                });

                log.info("checkInAndSeatService checkInAndSeatRequest:{}", JSONObject.toJSONString(checkInAndSeatRequest));
                String merchantCheckinSeatOrderNo = merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantCheckinSeatOrderNo();
                String merchantOrderNo = merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantOrderNoRelate();
                // The catch covers the provider call and every step after it in this block,
                // including the status writes and the bundle re-pricing, so an exception in any of
                // them marks the whole group ISSUANCE_FAILURE.
                try {
                    ProviderResult<OrderResult> order = checkInAndSeatService.order(checkInAndSeatRequest);
                    log.info("checkInAndSeatService, 值机选座 provider 返回结果：{}", JSONObject.toJSONString(order));
                    // A result that is not successful is handled in the else branch: status
                    // written as failed and an alert sent.
                    if (order.isSuccess()) {
                        //值机选座出票成功，更新订单状态
                        OrderResult orderResult = order.getBusinessObject();
                        // One timestamp is taken per successful group and shared by all of its
                        // merchant orders.
                        String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);
                        // Items are regrouped by merchant check-in order number so each merchant
                        // order gets a single status update.
                        merchantCheckinSeatItemsSplitSupplier.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, Collectors.toList())).forEach((key, value) -> {
                            String checkinSeatOrderNo = value.get(0).getMerchantCheckinSeatOrderNo();
                            String checkinSeatMerchantOrderNo = value.get(0).getMerchantOrderNoRelate();

                            // Items of either JUST_GO provider code are set to ISSUING instead of
                            // ISSUED, and the provider is read from the first item of each
                            // merchant order.
                            boolean isJustGoLcc = false;
                            if (value.get(0).getProvider().equals(ProviderEnum.JUST_GO_LCC.getProviderCode())) {
                                isJustGoLcc = true;
                            }
                            if (value.get(0).getProvider().equals(ProviderEnum.JUST_GO.getProviderCode())) {
                                isJustGoLcc = true;
                            }
                            // The supplier's returned order number and the issued time are stored
                            // only on this success path; failures pass null for both.
                            checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, isJustGoLcc ? OrderStatusEnum.ISSUING : OrderStatusEnum.ISSUED, orderResult.getOrderNo(), issuedTime, finalMultipleSupplier, includeGordian);

                        });
                        //处理捆绑的值机订单
                        if (bundleExistCheckin) {
                            log.info("orderNo: {} this order includes two Checkins", orderNo);
                            //处理原值机选座订单 恢复状态 & 成本清0，加价与利润设为售价
                            String bundleExistCheckinOrderNo = checkInAndSeatMessage.getBundleExistCheckinOrderNo();
                            List<CheckinSeatOrderItem> noBundleCheckinSeatOrderItemList = checkinSeatOrderItemService.list(new LambdaQueryWrapper<CheckinSeatOrderItem>()
                                    .eq(CheckinSeatOrderItem::getCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(CheckinSeatOrderItem::getCheckinSeatItemType, 1)
                                    .eq(CheckinSeatOrderItem::getLogicalDelete, 0));
                            // Each check-in item becomes ISSUED with zero cost and supplier
                            // profit, and its sale price becomes markup and profit: a sale price
                            // of 20.00 gives cost 0.00, markup 20.00 and profit 20.00.
                            noBundleCheckinSeatOrderItemList.forEach(noBundleCheckinSeatOrderItem -> {
                                checkinSeatOrderItemService.update(new LambdaUpdateWrapper<CheckinSeatOrderItem>()
                                        .set(CheckinSeatOrderItem::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode())
                                        .set(CheckinSeatOrderItem::getCostPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .set(CheckinSeatOrderItem::getMarkUpPrice, noBundleCheckinSeatOrderItem.getSalePrice())
                                        .set(CheckinSeatOrderItem::getItemProfit, noBundleCheckinSeatOrderItem.getSalePrice())
                                        .set(CheckinSeatOrderItem::getRealItemProfit, noBundleCheckinSeatOrderItem.getSalePrice())
                                        .set(CheckinSeatOrderItem::getSupplierProfit, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .set(CheckinSeatOrderItem::getRealSupplierProfit, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .eq(CheckinSeatOrderItem::getId, noBundleCheckinSeatOrderItem.getId()));
                            });
                            //更新值机选座主订单状态
                            List<CheckinSeatOrderItem> checkinSeatOrderItemList = checkinSeatOrderItemService.list(new LambdaQueryWrapper<CheckinSeatOrderItem>()
                                    .eq(CheckinSeatOrderItem::getCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(CheckinSeatOrderItem::getLogicalDelete, 0));
                            // Order profit is summed over all non-deleted items, seat items
                            // included, after the reset above; profits 20.00 and 5.00 give 25.00,
                            // and an empty list gives zero.
                            BigDecimal orderProfit = checkinSeatOrderItemList.stream().map(CheckinSeatOrderItem::getItemProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
                            checkinSeatOrderService.lambdaUpdate()
                                    .set(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode())
                                    .set(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getOrderProfit, orderProfit)
                                    .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getLogicalDelete, 0)
                                    .update();
                            //处理商户值机选座项
                            List<MerchantCheckinSeatItem> merchantNoBundleCheckinSeatItemList = iMerchantCheckinSeatItemService.list(new LambdaQueryWrapper<MerchantCheckinSeatItem>()
                                    .eq(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(MerchantCheckinSeatItem::getCheckinSeatItemType, 1)
                                    .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));
                            // Merchant check-in items of the bundled order are set to ISSUED with
                            // cost, markup, toPrice and share profit all zeroed, using the
                            // supplier status code instead of the product one.
                            merchantNoBundleCheckinSeatItemList.forEach(noBundleMerchantCheckinSeatItem -> {
                                iMerchantCheckinSeatItemService.update(new LambdaUpdateWrapper<MerchantCheckinSeatItem>()
                                        .set(MerchantCheckinSeatItem::getStatus, OrderStatusEnum.ISSUED.getSupplierOrderCode())
                                        .set(MerchantCheckinSeatItem::getCostPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .set(MerchantCheckinSeatItem::getMarkUpPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .set(MerchantCheckinSeatItem::getToPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .set(MerchantCheckinSeatItem::getShareProfit, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                        .eq(MerchantCheckinSeatItem::getId, noBundleMerchantCheckinSeatItem.getId()));
                            });
                            //更新商户值机选座主订单状态
                            List<MerchantCheckinSeatItem> merchantCheckinSeatItemList = iMerchantCheckinSeatItemService.list(new LambdaQueryWrapper<MerchantCheckinSeatItem>()
                                    .eq(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(MerchantCheckinSeatItem::getLogicalDelete, 0));
                            // Since the check-in items now have a zero toPrice, the merchant sale
                            // price is the sum of the other items: a zeroed check-in plus a seat
                            // at 12.50 gives 12.50, rounded to two places through
                            // BigDecimalUtil.customRound.
                            BigDecimal orderSalePrice = merchantCheckinSeatItemList.stream().map(MerchantCheckinSeatItem::getToPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
                            iMerchantCheckinSeatOrderService.lambdaUpdate()
                                    .set(MerchantCheckinSeatOrder::getStatus, OrderStatusEnum.ISSUED.getSupplierOrderCode())
                                    .set(MerchantCheckinSeatOrder::getSalePrice, BigDecimalUtil.customRound(orderSalePrice, 2))
                                    .eq(MerchantCheckinSeatOrder::getCheckinSeatOrderNo, bundleExistCheckinOrderNo)
                                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0)
                                    .update();
                            log.info("orderNo: {} this order includes two Checkins deal with success", orderNo);
                        }

                    } else {
                        //更新失败
                        merchantCheckinSeatItemsSplitSupplier.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, Collectors.toList())).forEach((key, value) -> {
                            String checkinSeatOrderNo = value.get(0).getMerchantCheckinSeatOrderNo();
                            String checkinSeatMerchantOrderNo = value.get(0).getMerchantOrderNoRelate();
                            checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, OrderStatusEnum.ISSUANCE_FAILURE,
                                    null, null, finalMultipleSupplier, includeGordian);
                        });
                        // The alert carries the user order, the first merchant order and the
                        // provider's result message; its boolean result is only logged and does
                        // not change the flow.
                        boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary checkinSeat creation failure for User Order: " + orderNo + " , merchantCheckinSeatOrderNo: " + merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantCheckinSeatOrderNo() + " , Exception: " + order.getResultCodeMsg());
                        log.error("orderNo :{}, Supplier ancillary checkinSeat create failure：{} 钉钉报警发送：{}", orderNo, order.getResultCodeMsg(), b);
                    }
                } catch (Exception e) {
                    // Thrown exceptions get the same failure update as a non-successful result;
                    // only the alert text differs, carrying the exception instead of the provider
                    // message.
                    log.error("merchantCheckinSeatOrderNo:{} 值机选座调用供应失败：", merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantCheckinSeatOrderNo(), e);
                    //更新失败
                    merchantCheckinSeatItemsSplitSupplier.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, Collectors.toList())).forEach((key, value) -> {
                        String checkinSeatOrderNo = value.get(0).getMerchantCheckinSeatOrderNo();
                        String checkinSeatMerchantOrderNo = value.get(0).getMerchantOrderNoRelate();
                        checkinSeatDomainRepository.alterCheckinSeatOrder(checkinSeatOrderNo, checkinSeatMerchantOrderNo, OrderStatusEnum.ISSUANCE_FAILURE,
                                null, null, finalMultipleSupplier, includeGordian);
                    });
                    boolean b = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary checkinSeat creation failure for User Order: " + orderNo + " , merchantCheckinSeatOrderNo: " + merchantCheckinSeatItemsSplitSupplier.get(0).getMerchantCheckinSeatOrderNo() + " , Exception: " + e);
                    log.error("orderNo:{}, catch Supplier ancillary checkinSeat create failure : {} 钉钉报警发送 : {}", orderNo, e, b);
                }
            } else {
                // Skipped groups make no status change here, so their merchant orders keep
                // whatever status they already had.
                log.info("订单号: {} gordian checkInAndSeatMap进入到 gordian 供应商的逻辑->退出", orderNo);
            }
        });
    }
}
