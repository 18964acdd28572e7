/*
 * Runs the insurance add-on orders attached to a flight booking: it creates, resets, cancels and
 * reads insurance orders, places purchases with two outside insurance providers, and queries or
 * cancels them afterwards. createInsuranceOrder and resetInsuranceOrder hand their work to
 * InsuranceDomainRepository while holding a Redisson lock keyed by the booking number, so
 * concurrent calls for the same booking run one at a time. koalaSubscription and tripAddOrder
 * build a provider request from the booking's passenger, contact and flight rows and call the
 * provider over Dubbo. They then record ISSUED or ISSUANCE_FAILURE through alterInsuranceOrder and
 * send an alert through dingDingService when a purchase fails. koalaClaimContract and
 * tripAddCancelOrder look up what was stored at issue time and return the provider's status, or a
 * failure string, without throwing.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.OrderBizAirMapper;
import com.pribedor.flight.reservation.dao.OrderContactMapper;
import com.pribedor.flight.reservation.dao.OrderPassengerMapper;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.InsuranceOrderReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderResetReq;
import com.pribedor.flight.reservation.model.resp.InsuranceOrder;
import com.pribedor.infra.client.util.LangTypeEnum;
import com.pribedor.infra.service.api.CcapService;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.contracts.KoalaContractsRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions.KoalaSubscriptionRequestInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.orders.TripAddCancelOrderRequestInfo;
import com.pribedor.provider.aggregator.model.koala.KoalaCustomer;
import com.pribedor.provider.aggregator.model.koala.KoalaTraveler;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsRequest;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsRequestData;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsResponse;
import com.pribedor.provider.aggregator.model.koala.enums.AgeRangeEnum;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaReferenceQuote;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionContract;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequest;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequestData;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsResponse;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsResponseData;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddAgeCategoryEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddCurrencyEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddOrderStatusEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddPassengerGenderEnum;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddConfirmationRecipient;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderResponse;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCustomer;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddOrderPassenger;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddOrderProduct;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddPassengerPurchase;
import com.pribedor.provider.aggregator.service.ancillary.TripAddService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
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
 * 保险 domain
 *
 */
@Service
public class InsuranceDomain {

    /**
     * Used by the provider-facing methods; the lock-wrapped create and reset methods log through
     * the second logger below instead.
     */
    private static final Logger log = LoggerFactory.getLogger(InsuranceDomain.class);

    private final Logger logger = LoggerFactory.getLogger(InsuranceDomain.class);

    /**
     * Holds the persistence logic for insurance orders; every status change in this class, on
     * success or failure, goes through its alterInsuranceOrder.
     */
    @Resource
    private InsuranceDomainRepository insuranceDomainRepository;

    /**
     * Supplies the distributed locks that keep create and reset calls for one booking from
     * overlapping across application instances.
     */
    @Autowired
    private RedissonClient redissonClient;

    /**
     * Mappers and services for the booking's flight, contact and passenger rows and for both the
     * customer-side and merchant-side insurance tables; the bundle branch of tripAddOrder writes
     * through the service variants.
     */
    @Autowired
    private OrderBizAirMapper orderBizAirMapper;
    @Autowired
    private OrderContactMapper orderContactMapper;
    @Autowired
    private OrderPassengerMapper orderPassengerMapper;

    @Autowired
    private IInsuranceOrderService insuranceOrderService;

    @Autowired
    private IInsuranceOrderItemService insuranceOrderItemService;
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;
    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;
    @Autowired
    private IMerchantInsuranceOrderService merchantInsuranceOrderService;
    @Autowired
    private IMerchantInsuranceItemService merchantInsuranceItemService;

    /**
     * Remote provider clients; check = false lets the application start even when no provider for
     * the interface is registered yet, so a missing provider only shows up as an exception at call
     * time.
     */
    @DubboReference(version = "1.0.0", check = false)
    private com.pribedor.provider.aggregator.service.ancillary.InsuranceService insuranceService;

    @DubboReference(version = "1.0.0", check = false)
    private TripAddService tripAddService;

    @DubboReference(version = "1.0.0", check = false)
    private CcapService ccapService;

    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    /**
     * Date-only pattern used for passenger birthdays in both provider requests, e.g. 1990-05-17.
     */
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Timestamp pattern for the issued time passed to alterInsuranceOrder, e.g. 2024-01-31
     * 14:05:09, taken from the server's local clock.
     */
    private final static DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 创建订单
     */
    public String createInsuranceOrder(InsuranceOrderReq insuranceOrderReq) throws Exception {

        // The key is the prefix joined directly to the booking number, so booking A123 locks
        // "ancillary-INSA123"; every create for the same booking contends for this one lock.
        String lockKey = "ancillary-INS" + insuranceOrderReq.getOrderNo();
        RLock insuranceLock = redissonClient.getLock(lockKey);

        String insuranceOrderNo = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // If the lock is not obtained within 10 seconds, the repository is never called and
            // the method returns null instead of throwing, so callers must treat null as "not
            // created".
            if (insuranceLock.tryLock(10, TimeUnit.SECONDS)) { // 尝试获取锁，最多等待10秒
                insuranceOrderNo = insuranceDomainRepository.createInsuranceOrder(insuranceOrderReq);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared before rethrowing, so code further
            // up the stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.error("createInsuranceOrder error:", e);
            throw e;
        } finally {
            // Unlocking is guarded because the lock may never have been acquired on the timeout or
            // interrupt paths, and Redisson throws IllegalMonitorStateException when a thread
            // unlocks a lock it does not hold.
            if (insuranceLock.isHeldByCurrentThread()) {
                insuranceLock.unlock();
            }
            stopWatch.stop();
        }
        // Reached only when no exception escaped, so the elapsed time is logged for successful
        // runs and for lock timeouts, not for failures.
        logger.info("createInsuranceOrder cost:{}", stopWatch.getTotalTimeMillis());
        return insuranceOrderNo;
    }

    /**
     * 重置订单
     */
    public String resetInsuranceOrder(InsuranceOrderResetReq insuranceOrderResetReq) throws Exception {
        // Uses a separate key prefix from createInsuranceOrder, so a reset and a create for the
        // same booking take different locks and are not serialised against each other; only resets
        // exclude other resets.
        String lockKey = "ancillary-INS-Reset" + insuranceOrderResetReq.getOrderNo();
        RLock insuranceLock = redissonClient.getLock(lockKey);

        String resetInsuranceOrder = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            if (insuranceLock.tryLock(10, TimeUnit.SECONDS)) { // 尝试获取锁，最多等待10秒
                resetInsuranceOrder = insuranceDomainRepository.resetInsuranceOrder(insuranceOrderResetReq);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            logger.error("resetInsuranceOrder error:", e);
            throw e;
        } finally {
            if (insuranceLock.isHeldByCurrentThread()) {
                insuranceLock.unlock();
            }
            stopWatch.stop();
        }
        logger.info("resetInsuranceOrder cost:{}", stopWatch.getTotalTimeMillis());
        return resetInsuranceOrder;
    }

    /**
     * 取消订单
     */
    public int cancelInsuranceOrder(String insuranceOrderNo) {
        // Cancels by insurance order number alone: the booking number, provider data and provider
        // type are all passed as null, and the int result comes straight from the repository.
        return insuranceDomainRepository.alterInsuranceOrder(null, insuranceOrderNo, OrderStatusEnum.CANCELED, null, null, null, null);
    }


    /**
     * 根据保险订单编号获取保险订单以及订单项
     *
     * @param insuranceOrderNo 保险订单编号
     * @return 订单以及订单项的对象
     */
    public List<InsuranceOrder> getInsuranceOrder(String insuranceOrderNo) {
        // Thin pass-through; one insurance order number can yield several InsuranceOrder results,
        // each carrying its order items.
        return insuranceDomainRepository.getInsuranceOrder(insuranceOrderNo);
    }

    /**
     * Builds a single-quote subscription request from the booking's data and sends it to
     * insuranceService.koalaSubscriptions, then records the outcome. Only the provider call and
     * what follows it are inside the try block. An exception while assembling the request, such as
     * a missing flight or contact row, no passengers, or a null birthday, propagates to the caller
     * without a status update or alert. The merchantInsuranceItemList argument is only logged.
     */
    public void koalaSubscription(MerchantInsuranceOrder merchantInsuranceOrder, List<MerchantInsuranceItem> merchantInsuranceItemList) {
        log.info("koala subscription start merchantInsuranceOrder : {}, merchantInsuranceItemList : {}", JSON.toJSONString(merchantInsuranceOrder), JSON.toJSONString(merchantInsuranceItemList));
        String orderNo = merchantInsuranceOrder.getOrderNo();
        // MyBatis-Plus selectOne expects at most one flight row per booking number; a null result
        // fails on the getBrand call below.
        OrderBizAir orderBizAir = orderBizAirMapper.selectOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));

        KoalaSubscriptionRequestInfo koalaSubscriptionRequestInfo = new KoalaSubscriptionRequestInfo();
        koalaSubscriptionRequestInfo.setBrand(orderBizAir.getBrand());
        KoalaSubscriptionsRequest koalaSubscriptionsRequest = new KoalaSubscriptionsRequest();
        KoalaSubscriptionsRequestData subscriptionsRequestData = new KoalaSubscriptionsRequestData();
        // The merchant insurance order number goes to the provider as the booking number, while
        // the provider's own booking number is read back from the response and stored.
        subscriptionsRequestData.setBookingNumber(merchantInsuranceOrder.getMerchantInsuranceOrderNo());
        List<OrderPassenger> orderPassengerList = orderPassengerMapper.selectList(new LambdaQueryWrapper<OrderPassenger>()
                .eq(OrderPassenger::getOrderNo, merchantInsuranceOrder.getOrderNo()));
        KoalaCustomer koalaCustomer = new KoalaCustomer();
        OrderContact orderContact = orderContactMapper.selectOne(new LambdaQueryWrapper<OrderContact>().eq(OrderContact::getOrderNo, merchantInsuranceOrder.getOrderNo()));
        // The first passenger returned by the query becomes the policy holder; an empty passenger
        // list makes get(0) throw before any request is sent.
        OrderPassenger customer = orderPassengerList.get(0);
        koalaCustomer.setEmail(orderContact.getEmail());
        koalaCustomer.setFirstName(customer.getFirstName());
        koalaCustomer.setLastName(customer.getLastName());
        // Maps the booking's language to a locale tag for the customer record; a null from
        // valueOfMsg makes the switch throw NullPointerException, and any language not listed
        // falls back to en-US.
        LangTypeEnum langTypeEnum = LangTypeEnum.valueOfMsg(orderBizAir.getLanguage());
        switch (langTypeEnum) {
            case CHINESE_TRADITIONAL:
                koalaCustomer.setLanguage("zh-TW");
                break;
            case CHINESE:
                koalaCustomer.setLanguage("zh-CN");
                break;
            case NORWAY:
                koalaCustomer.setLanguage("no-NO");
                break;
            case SOUTH_KOREA:
                koalaCustomer.setLanguage("ko-KR");
                break;
            case ITALY:
                koalaCustomer.setLanguage("it-IT");
                break;
            case FRANCE:
                koalaCustomer.setLanguage("fr-FR");
                break;
            case SPAIN:
                koalaCustomer.setLanguage("es-ES");
                break;
            case ENGLISH:
                koalaCustomer.setLanguage("en-US");
                break;
            case GERMANY:
                koalaCustomer.setLanguage("de-DE");
                break;
            default:
                koalaCustomer.setLanguage("en-US");
                break;
        }
        subscriptionsRequestData.setCustomer(koalaCustomer);
        List<KoalaReferenceQuote> quoteList = new ArrayList<>();
        KoalaReferenceQuote koalaReferenceQuote = new KoalaReferenceQuote();
        // One quote covering all passengers, referenced by the insurance reference id stored when
        // the offer was priced.
        koalaReferenceQuote.setReference(merchantInsuranceOrder.getInsuranceRefId());
        List<KoalaTraveler> travelers = orderPassengerList.stream().map(orderPassenger -> {
            KoalaTraveler koalaTraveler = new KoalaTraveler();
            String passengerType = orderPassenger.getPassengerType();
            // Passenger types other than ADT, CHD and INF leave the age range unset instead of
            // failing.
            if ("ADT".equals(passengerType)) {
                koalaTraveler.setAgeRange(AgeRangeEnum.ADULT.name());
            } else if ("CHD".equals(passengerType)) {
                koalaTraveler.setAgeRange(AgeRangeEnum.CHILD.name());
            } else if ("INF".equals(passengerType)) {
                koalaTraveler.setAgeRange(AgeRangeEnum.INFANT.name());
            }
            koalaTraveler.setResidenceCountryCode(orderPassenger.getCountryCode());
            koalaTraveler.setFirstName(orderPassenger.getFirstName());
            koalaTraveler.setLastName(orderPassenger.getLastName());
            // Birthday is formatted with the date-only pattern, so a null birthday throws here,
            // outside the try block.
            koalaTraveler.setBirthday(orderPassenger.getBirthday().format(formatter));
            return koalaTraveler;
        }).collect(Collectors.toList());
        koalaReferenceQuote.setTravelers(travelers);
        quoteList.add(koalaReferenceQuote);
        subscriptionsRequestData.setQuotes(quoteList);
        koalaSubscriptionsRequest.setData(subscriptionsRequestData);
        koalaSubscriptionRequestInfo.setKoalaSubscriptionsRequest(koalaSubscriptionsRequest);
        log.info("insurance koala subscriptions request :{}", JSONObject.toJSONString(koalaSubscriptionRequestInfo));
        try {
            // Everything from the provider call onward is inside the try, so a remote failure or a
            // malformed response is recorded as ISSUANCE_FAILURE rather than propagated.
            ProviderResult<KoalaSubscriptionsResponse> koalaSubscriptionsResponseProviderResult = insuranceService.koalaSubscriptions(koalaSubscriptionRequestInfo);
            log.info("insurance koala subscriptions result :{}", JSONObject.toJSONString(koalaSubscriptionsResponseProviderResult));
            // A result that reports failure without throwing takes the else branch, which records
            // the failure and raises an alert carrying the provider's result message.
            if (koalaSubscriptionsResponseProviderResult.isSuccess()) {
                KoalaSubscriptionsResponse koalaSubscriptionsResponse = koalaSubscriptionsResponseProviderResult.getBusinessObject();
                KoalaSubscriptionsResponseData subscriptionsResponseData = koalaSubscriptionsResponse.getData();
                // The issued time is stamped locally at the moment the response is handled, not
                // taken from the provider.
                String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);
                // productCode2ContractNumberMap--productType,contractNo
                Map<String, String> productCode2ContractNumberMap = new HashMap<>();
                List<KoalaSubscriptionContract> subscriptionContractList = subscriptionsResponseData
                        .getContracts();
                // Keyed by the product type of each contract; if two contracts share a type, the
                // later one in the list overwrites the earlier one's contract id, e.g. two
                // contracts of type CANCEL with ids c1 then c2 leave only CANCEL→c2.
                subscriptionContractList.forEach(contract -> {
                    productCode2ContractNumberMap.put(contract.getProduct().getType(), contract.getId());
                });
                // Records issue with the provider's booking number, the issued time and the
                // product-type-to-contract map, tagged with the Koala provider type.
                insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                        merchantInsuranceOrder.getInsuranceOrderNo(),
                        OrderStatusEnum.ISSUED,
                        subscriptionsResponseData.getBookingNumber(), issuedTime,
                        productCode2ContractNumberMap, InsuranceProviderEnum.Koala.getType());
            } else {
                // A failed provider result gets no reference, time or contract data, only the
                // failure status and provider type.
                insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                        merchantInsuranceOrder.getInsuranceOrderNo(),
                        OrderStatusEnum.ISSUANCE_FAILURE,
                        null, null, null, InsuranceProviderEnum.Koala.getType());
                // The boolean returned by the alert call is only logged, so a failed alert does
                // not change the flow.
                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary koala creation failure " +
                        "for User Order: " + orderNo + " , merchantInsuranceOrderNo: " + merchantInsuranceOrder.getMerchantInsuranceOrderNo() + " , Exception: " + koalaSubscriptionsResponseProviderResult.getResultCodeMsg());
                log.error("orderNo :{}, Supplier ancillary koala create failure\uff1a{} dingding alarm send : {}", orderNo, koalaSubscriptionsResponseProviderResult.getResultCodeMsg(), b);
            }
        } catch (Exception e) {
            // Thrown exceptions take the same route as a failed result: mark ISSUANCE_FAILURE,
            // then alert with the exception text.
            log.error("insuranceOrderNo:{} koala subscription failure :", merchantInsuranceOrder.getInsuranceOrderNo(), e);
            insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                    merchantInsuranceOrder.getInsuranceOrderNo(),
                    OrderStatusEnum.ISSUANCE_FAILURE,
                    null, null, null, InsuranceProviderEnum.Koala.getType());
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary koala creation failure " +
                    "for User Order: " + orderNo + " , merchantInsuranceOrderNo: " + merchantInsuranceOrder.getMerchantInsuranceOrderNo() + " , Exception: " + e);
            log.error("orderNo:{}, catch Supplier ancillary koala create failure : {} dingding alarm send : {}", orderNo, e, b);
        }
    }

    /**
     * Returns the provider's contract status on success, or a string beginning with the booking
     * number on failure, e.g. "A123koalaClaimContract failure " or "A123koalaClaimContract catch
     * failure"; callers tell them apart by content, because nothing is thrown.
     */
    public String koalaClaimContract(String orderNo) {
        log.info("orderNo:{} koalaClaimContract start", orderNo);
        try {
            KoalaContractsRequestInfo koalaContractsRequestInfo = new KoalaContractsRequestInfo();
            OrderBizAir orderBizAir = orderBizAirMapper.selectOne(new LambdaQueryWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
            // Finds the booking's live Koala items by matching the merchant order number column
            // against the booking number, skipping logically deleted rows.
            List<MerchantInsuranceItem> merchantInsuranceItemList = merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>()
                    .eq(MerchantInsuranceItem::getMerchantOrderNo, orderNo)
                    .eq(MerchantInsuranceItem::getProvider, InsuranceProviderEnum.Koala.getType())
                    .eq(MerchantInsuranceItem::getLogicalDelete, 0));
            koalaContractsRequestInfo.setBrand(orderBizAir.getBrand());
            // The contract queried is the policy number of the first matching item; no items makes
            // get(0) throw, which the catch turns into the catch-failure string.
            koalaContractsRequestInfo.setContractId(merchantInsuranceItemList.get(0).getPolicyNumber());
            KoalaContractsRequest koalaContractsRequest = new KoalaContractsRequest();
            KoalaContractsRequestData contractsRequestData = new KoalaContractsRequestData();
            koalaContractsRequest.setData(contractsRequestData);
            koalaContractsRequestInfo.setKoalaContractsRequest(koalaContractsRequest);
            // The request data object is sent empty; the contract id set on the outer info object
            // is the lookup key.
            ProviderResult<KoalaContractsResponse> koalaContractsResponseProviderResult = insuranceService.koalaClaimContract(koalaContractsRequestInfo);
            if (koalaContractsResponseProviderResult.isSuccess()) {
                log.info("orderNo:{} koalaClaimContract success :{}", orderNo, JSON.toJSONString(koalaContractsResponseProviderResult));
                return koalaContractsResponseProviderResult.getBusinessObject().getData().getStatus();
            } else {
                log.error("orderNo:{} koalaClaimContract failure : {}", orderNo, JSON.toJSONString(koalaContractsResponseProviderResult));
                return orderNo + "koalaClaimContract failure ";
            }
        } catch (Exception e) {
            log.error("orderNo:{} koalaClaimContract failure :", orderNo, e);
            return orderNo + "koalaClaimContract catch failure";
        }
    }

    /**
     * Places a bundle order with tripAddService.orders for the booking's passengers and the
     * merchant items' product offers, then records the outcome. When isBundle is true and the
     * order succeeds, it also zeroes the prices of the second insurance order named by
     * inFunnelOrderNo and marks it issued, so the booking carries one paid order and one free one.
     * productType drives passenger filtering for BRB, the extra null column for BRB and SMS, and
     * the alert text. Request assembly sits outside the try, so errors there propagate without a
     * status update.
     */
    public void tripAddOrder(MerchantInsuranceOrder merchantInsuranceOrder, List<MerchantInsuranceItem> merchantInsuranceItemList, boolean isBundle, String inFunnelOrderNo, String productType) {
        log.info("tripAdd order start merchantInsuranceOrder : {}, merchantInsuranceItemList : {}, isBundle :{}, inFunnelOrderNo :{}, productType :{}"
                , JSON.toJSONString(merchantInsuranceOrder), JSON.toJSONString(merchantInsuranceItemList), isBundle, inFunnelOrderNo, productType);
        String orderNo = merchantInsuranceOrder.getOrderNo();
        TripAddCreateOrderRequest tripAddCreateOrderRequest = new TripAddCreateOrderRequest();
        // Currency is fixed to EUR, and the price sent is the merchant order's stored bundle
        // price.
        tripAddCreateOrderRequest.setCurrency(TripAddCurrencyEnum.EUR.name());
        tripAddCreateOrderRequest.setBundle_offer_id(merchantInsuranceOrder.getInsuranceRefId());
        tripAddCreateOrderRequest.setClient_reference_id(merchantInsuranceOrder.getMerchantInsuranceOrderNo());
        tripAddCreateOrderRequest.setPrice(merchantInsuranceOrder.getBundlePrice());
        List<OrderPassenger> orderPassengerList = orderPassengerMapper.selectList(new LambdaQueryWrapper<OrderPassenger>()
                .eq(OrderPassenger::getOrderNo, merchantInsuranceOrder.getOrderNo()));
        // For BRB only the passengers who have a merchant item are included, matched by item
        // passengerNo against passengerId; e.g. items for P1 and P3 on a booking with P1, P2, P3
        // send purchases for P1 and P3 only.
        if (StrUtil.equals("BRB", productType)) {
            Set<String> passengerNoSet = merchantInsuranceItemList.stream().map(MerchantInsuranceItem::getPassengerNo).collect(Collectors.toSet());
            orderPassengerList = orderPassengerList.stream().filter(orderPassenger -> passengerNoSet.contains(orderPassenger.getPassengerId())).collect(Collectors.toList());
        }
        OrderContact orderContact = orderContactMapper.selectOne(new LambdaQueryWrapper<OrderContact>().eq(OrderContact::getOrderNo, merchantInsuranceOrder.getOrderNo()));
        // Distinct product offer ids across all items; every included passenger gets this same
        // full list, even if an item belonged to another passenger.
        List<String> products = merchantInsuranceItemList.stream().map(MerchantInsuranceItem::getProductOfferId).distinct().collect(Collectors.toList());
        // Age category and gender are left unset for values other than the ones listed; the
        // birthday must be non-null or this stream throws outside the try.
        List<TripAddPassengerPurchase> tripAddPassengerPurchases = orderPassengerList.stream().map(orderPassenger -> {
            TripAddPassengerPurchase passengerPurchase = new TripAddPassengerPurchase();
            TripAddOrderPassenger passenger = new TripAddOrderPassenger();
            passenger.setFirst_name(orderPassenger.getFirstName());
            passenger.setLast_name(orderPassenger.getLastName());
            String passengerType = orderPassenger.getPassengerType();
            if ("ADT".equals(passengerType)) {
                passenger.setAge_category(TripAddAgeCategoryEnum.ADULT.name());
            } else if ("CHD".equals(passengerType)) {
                passenger.setAge_category(TripAddAgeCategoryEnum.CHILD.name());
            } else if ("INF".equals(passengerType)) {
                passenger.setAge_category(TripAddAgeCategoryEnum.INFANT.name());
            }
            String passengerGender = orderPassenger.getPassengerGender();
            if ("MALE".equals(passengerGender)) {
                passenger.setGender(TripAddPassengerGenderEnum.MALE.name());
            } else if ("FEMALE".equals(passengerGender)) {
                passenger.setGender(TripAddPassengerGenderEnum.FEMALE.name());
            }
            passenger.setCitizenship(orderPassenger.getCountryCode());
            passenger.setDate_of_birth(orderPassenger.getBirthday().format(formatter));
            passengerPurchase.setPassenger(passenger);
            passengerPurchase.setProducts(products);
            return passengerPurchase;
        }).collect(Collectors.toList());
        tripAddCreateOrderRequest.setPassenger_purchases(tripAddPassengerPurchases);
        // The customer is the first passenger after the BRB filter, so a filter that leaves no
        // passengers makes get(0) throw before the provider call.
        OrderPassenger customer = orderPassengerList.get(0);
        TripAddCustomer tripAddCustomer = new TripAddCustomer();
        // Area code and mobile are joined with no separator, e.g. "44" and "7700900" give
        // "447700900"; a null part becomes the text "null" through string concatenation.
        tripAddCustomer.setPhone(orderContact.getAreaCode() + orderContact.getMobile());
        tripAddCustomer.setEmail(orderContact.getEmail());
        tripAddCustomer.setFirst_name(customer.getFirstName());
        tripAddCustomer.setLast_name(customer.getLastName());
        tripAddCreateOrderRequest.setCustomer(tripAddCustomer);
        List<TripAddConfirmationRecipient> tripAddConfirmationRecipients = new ArrayList<>();
        TripAddConfirmationRecipient confirmationRecipient = new TripAddConfirmationRecipient();
        confirmationRecipient.setEmail(orderContact.getEmail());
        tripAddConfirmationRecipients.add(confirmationRecipient);
        tripAddCreateOrderRequest.setConfirmation_recipients(tripAddConfirmationRecipients);
        // order
        try {
            // From this call onward, any exception, including one from the bundle updates further
            // down, is caught and recorded as ISSUANCE_FAILURE.
            ProviderResult<TripAddCreateOrderResponse> tripAddCreateOrderResponseProviderResult = tripAddService.orders(tripAddCreateOrderRequest);
            log.info("insurance tripAdd order result :{}", JSONObject.toJSONString(tripAddCreateOrderResponseProviderResult));
            if (tripAddCreateOrderResponseProviderResult.isSuccess()) {
                TripAddCreateOrderResponse tripAddCreateOrderResponse = tripAddCreateOrderResponseProviderResult.getBusinessObject();
                // A successful call whose status is not COMPLETED only raises an alert; the order
                // is still recorded as ISSUED below.
                if (!StrUtil.equals(TripAddOrderStatusEnum.COMPLETED.name(), tripAddCreateOrderResponse.getStatus())) {
                    boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary TripAdd " + productType + " " +
                            "creation order status is not COMPLETED " +
                            "for User Order: " + orderNo + " , merchantInsuranceOrderNo: " + merchantInsuranceOrder.getMerchantInsuranceOrderNo() + " , TripAdd order status is: " + tripAddCreateOrderResponse.getStatus() + ", Please contact product development !");
                    log.error("orderNo :{}, Supplier ancillary TripAdd {} creation order status is not COMPLETED is :{} " +
                            "dingding alarm send : {}", orderNo, productType, tripAddCreateOrderResponse.getStatus(), b);
                }
                // The issued time comes from the local clock when the response is handled.
                String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);
                // productCode2ContractNumberMap--productType,contractNo
                Map<String, String> productCode2ContractNumberMap = new HashMap<>();
                List<TripAddOrderProduct> orderProducts = tripAddCreateOrderResponse.getProducts();
                // Every product category maps to the same order-level confirmation code, so the
                // map only tells which categories were bought; a repeated category keeps one
                // entry.
                orderProducts.forEach(product -> {
                    productCode2ContractNumberMap.put(product.getCategory(), tripAddCreateOrderResponse.getConfirmation_code());
                });
                // Records issue with the provider's order id as the reference, tagged with the
                // TripAdd provider type.
                insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                        merchantInsuranceOrder.getInsuranceOrderNo(),
                        OrderStatusEnum.ISSUED,
                        tripAddCreateOrderResponse.getId(), issuedTime,
                        productCode2ContractNumberMap, InsuranceProviderEnum.TripAdd.getType());
                // 订单包含两份同类产品时，将漏斗内的保险订单及商户保险订单标记为已出票并清零价格
                if (isBundle) {
                    // The four updates below all target the in-funnel order, not the order just
                    // placed, and run in a fixed order: customer order, customer items, merchant
                    // order, merchant items.
                    log.info("orderNo: {} this order includes two {}s, inFunnelInsuranceOrderNo: {}", orderNo, productType, inFunnelOrderNo);
                    // Customer-side statuses use the product order code of ISSUED, while the
                    // merchant-side updates below use the supplier order code.
                    insuranceOrderService.update(new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>()
                            .set(com.pribedor.flight.reservation.entity.InsuranceOrder::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode())
                            .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getInsuranceOrderNo, inFunnelOrderNo));
                    // Only live items of this booking that belong to the in-funnel order are
                    // touched, so items of the order just placed keep their prices.
                    List<InsuranceOrderItem> inFunnelInsuranceOrderItemList = insuranceOrderItemService.list(new LambdaQueryWrapper<InsuranceOrderItem>()
                            .eq(InsuranceOrderItem::getOrderNo, orderNo)
                            .eq(InsuranceOrderItem::getInsuranceOrderNo, inFunnelOrderNo)
                            .eq(InsuranceOrderItem::getLogicalDelete, 0));
                    // Cost goes to zero and the whole sale price moves into mark-up, so an item
                    // sold at 12.50 ends with cost 0 and mark-up 12.50 while its sale price stays
                    // unchanged.
                    inFunnelInsuranceOrderItemList.forEach(noBundleInsuranceOrderItem -> {
                        insuranceOrderItemService.update(new LambdaUpdateWrapper<InsuranceOrderItem>()
                                .set(InsuranceOrderItem::getCostPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                .set(InsuranceOrderItem::getMarkUpPrice, noBundleInsuranceOrderItem.getSalePrice())
                                .set(InsuranceOrderItem::getStatus, OrderStatusEnum.ISSUED.getProductOrderCode())
                                .eq(InsuranceOrderItem::getId, noBundleInsuranceOrderItem.getId()));
                    });
                    // Matches the merchant order by the in-funnel insurance order number, whereas
                    // the merchant items below are matched through their merchant insurance order
                    // number column with the same value.
                    merchantInsuranceOrderService.update(new LambdaUpdateWrapper<MerchantInsuranceOrder>()
                            .set(MerchantInsuranceOrder::getPurchasePrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                            .set(MerchantInsuranceOrder::getStatus, OrderStatusEnum.ISSUED.getSupplierOrderCode())
                            .eq(MerchantInsuranceOrder::getInsuranceOrderNo, inFunnelOrderNo)
                            .eq(MerchantInsuranceOrder::getLogicalDelete, 0));
                    // Each matching merchant item is updated one row at a time by id.
                    List<MerchantInsuranceItem> merchantInFunnelInsuranceItemList = merchantInsuranceItemService.list(new LambdaQueryWrapper<MerchantInsuranceItem>()
                            .eq(MerchantInsuranceItem::getMerchantInsuranceOrderNo, inFunnelOrderNo)
                            .eq(MerchantInsuranceItem::getLogicalDelete, 0));
                    merchantInFunnelInsuranceItemList.forEach(merchantInFunnelInsuranceItem -> {
                        // Purchase, mark-up and to-price are set to zero for every item; the
                        // conditional set writes null into actual supplier amount only when
                        // productType is BRB or SMS, and leaves that column untouched otherwise.
                        merchantInsuranceItemService.update(new LambdaUpdateWrapper<MerchantInsuranceItem>()
                                .set(MerchantInsuranceItem::getPurchasePrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                .set(MerchantInsuranceItem::getMarkUpPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                .set(StrUtil.equals(productType, "BRB") || StrUtil.equals(productType, "SMS"), MerchantInsuranceItem::getActualSupplierAmount, null)
                                .set(MerchantInsuranceItem::getToPrice, BigDecimalUtil.customRound(new BigDecimal("0"), 2))
                                .set(MerchantInsuranceItem::getStatus, OrderStatusEnum.ISSUED.getSupplierOrderCode())
                                .eq(MerchantInsuranceItem::getId, merchantInFunnelInsuranceItem.getId()));
                    });
                    log.info("orderNo: {} this order includes two {}s, inFunnelInsuranceOrderNo: {} deal with success", orderNo, productType, inFunnelOrderNo);
                }
            } else {
                // A failed provider result records ISSUANCE_FAILURE without reference data and
                // sends an alert naming the product type and the provider's result message.
                insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                        merchantInsuranceOrder.getInsuranceOrderNo(),
                        OrderStatusEnum.ISSUANCE_FAILURE,
                        null, null, null, InsuranceProviderEnum.TripAdd.getType());
                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary TripAdd " + productType + " " +
                        "creation failure for User Order: " + orderNo + " , merchantInsuranceOrderNo: " +
                        merchantInsuranceOrder.getMerchantInsuranceOrderNo() + " , Exception: " +
                        tripAddCreateOrderResponseProviderResult.getResultCodeMsg());
                log.error("orderNo :{}, Supplier ancillary TripAdd {} create failure\uff1a{} dingding alarm send : {}", orderNo, productType, tripAddCreateOrderResponseProviderResult.getResultCodeMsg(), b);
            }
        } catch (Exception e) {
            // Because the bundle updates share this try, an exception there also lands here and
            // calls alterInsuranceOrder with ISSUANCE_FAILURE after the ISSUED call above has
            // already run.
            log.error("insuranceOrderNo:{} tripAdd order failure :", merchantInsuranceOrder.getInsuranceOrderNo(), e);
            insuranceDomainRepository.alterInsuranceOrder(merchantInsuranceOrder.getOrderNo(),
                    merchantInsuranceOrder.getInsuranceOrderNo(),
                    OrderStatusEnum.ISSUANCE_FAILURE,
                    null, null, null, InsuranceProviderEnum.TripAdd.getType());
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary TripAdd " + productType + " " +
                    "creation failure for User Order: " + orderNo + " , merchantInsuranceOrderNo: " +
                    merchantInsuranceOrder.getMerchantInsuranceOrderNo() + " , Exception: " + e);
            log.error("orderNo:{}, catch Supplier ancillary TripAdd {} create failure : {} dingding alarm send : {}", orderNo, productType, e, b);
        }
    }

    /**
     * Returns the provider's order status on success, or a failure string beginning with the
     * booking number, e.g. "A123tripAddCancelOrder catch failure"; nothing is thrown to the
     * caller.
     */
    public String tripAddCancelOrder(String orderNo) {
        log.info("orderNo:{} tripAddCancelOrder start", orderNo);
        try {
            TripAddCancelOrderRequestInfo tripAddCancelOrderRequestInfo = new TripAddCancelOrderRequestInfo();
            // selectOne expects one live TripAdd merchant order per booking; none gives null and a
            // NullPointerException below, more than one makes MyBatis-Plus throw, and both end in
            // the catch-failure string.
            MerchantInsuranceOrder merchantInsuranceOrder = merchantInsuranceOrderMapper.selectOne(new LambdaQueryWrapper<MerchantInsuranceOrder>()
                    .eq(MerchantInsuranceOrder::getOrderNo, orderNo)
                    .eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.TripAdd.getType())
                    .eq(MerchantInsuranceOrder::getLogicalDelete, 0));
            // Items are linked through their related merchant order number, so they must carry the
            // merchant insurance order number found above.
            List<MerchantInsuranceItem> merchantInsuranceItemList = merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>()
                    .eq(MerchantInsuranceItem::getMerchantOrderNoRelate, merchantInsuranceOrder.getMerchantInsuranceOrderNo())
                    .eq(MerchantInsuranceItem::getProvider, InsuranceProviderEnum.TripAdd.getType())
                    .eq(MerchantInsuranceItem::getLogicalDelete, 0));
            // Offer ids are not de-duplicated here, so two items with the same offer send that id
            // twice.
            List<String> productIds = merchantInsuranceItemList.stream().map(MerchantInsuranceItem::getProductOfferId).collect(Collectors.toList());
            tripAddCancelOrderRequestInfo.setOrderId(merchantInsuranceOrder.getProviderOrderNo());
            tripAddCancelOrderRequestInfo.setProductIds(productIds);
            log.info("orderNo:{} tripAddCancelOrder request :{}", orderNo, JSON.toJSONString(tripAddCancelOrderRequestInfo));
            // Cancels by the provider order number stored at issue time; the response reuses the
            // create-order response type, whose status is what the method returns.
            ProviderResult<TripAddCreateOrderResponse> tripAddCancelOrderResponseProviderResult = tripAddService.cancelOrder(tripAddCancelOrderRequestInfo);
            if (tripAddCancelOrderResponseProviderResult.isSuccess()) {
                log.info("orderNo:{} tripAddCancelOrder success :{}", orderNo, JSON.toJSONString(tripAddCancelOrderResponseProviderResult));
                return tripAddCancelOrderResponseProviderResult.getBusinessObject().getStatus();
            } else {
                log.error("orderNo:{} tripAddCancelOrder failure : {}", orderNo, JSON.toJSONString(tripAddCancelOrderResponseProviderResult));
                // The failure string contains no provider detail; the full result is only in the
                // log line above.
                return orderNo + "tripAddCancelOrder failure ";
            }
        } catch (Exception e) {
            log.error("orderNo:{} tripAddCancelOrder failure :", orderNo, e);
            return orderNo + "tripAddCancelOrder catch failure";
        }
    }
}
