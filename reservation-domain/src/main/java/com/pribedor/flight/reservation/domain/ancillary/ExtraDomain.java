/*
 * Serialises creation and reset of ancillary extra orders per user order with Redisson locks and
 * hands persistence to ExtraDomainRepository, while cancellation and lookup pass straight through
 * to it. The two supplier methods read the order's passengers and contact through the MyBatis-Plus
 * mappers, build a TripAdd v1 or v2 create-order request, and call the Dubbo TripAddService. The
 * outcome is written back with alterExtraOrder. A successful call stores ISSUED with the supplier
 * id, issue time and confirmation code, while a failed result or an exception in the call block
 * stores ISSUANCE_FAILURE. A DingDing email alert goes out on failures and when a successful call
 * returns a status other than COMPLETED.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pribedor.flight.reservation.dao.OrderContactMapper;
import com.pribedor.flight.reservation.dao.OrderPassengerMapper;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ExtraOrderReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderResetReq;
import com.pribedor.flight.reservation.model.resp.ExtraOrderRS;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.tripAdd.v2.offers.TripaddV2CreateOrderRequestInfo;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddAgeCategoryEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddCurrencyEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddOrderStatusEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddPassengerGenderEnum;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddConfirmationRecipient;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderResponse;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCustomer;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddOrderPassenger;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddPassengerPurchase;
import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripaddV2.orders.TripaddV2CreateOrderResponse;
import com.pribedor.provider.aggregator.service.ancillary.TripAddService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

@Service
public class ExtraDomain {

    private static final Logger log = LoggerFactory.getLogger(ExtraDomain.class);
    /**
     * Persistence layer for extra orders; every state change made by this class goes through it.
     */
    @Resource
    private ExtraDomainRepository extraDomainRepository;
    /**
     * Supplies the distributed locks used by create and reset.
     */
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private OrderContactMapper orderContactMapper;
    @Autowired
    private OrderPassengerMapper orderPassengerMapper;
    /**
     * check = false lets the bean start even when no provider of this Dubbo service is available
     * at startup.
     */
    @DubboReference(version = "1.0.0", check = false)
    private TripAddService tripAddService;
    /**
     * Sends the alert messages on supplier problems; its boolean result is only logged.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    /**
     * Date-only pattern used for passenger birthdays in supplier requests.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Second-precision timestamp pattern used for the issued time stored on an extra order.
     */
    private static final DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    /**
     * Creates the extra order under a lock keyed by the user order number, so concurrent requests
     * for the same order run one at a time. If the lock isn't obtained within 10 seconds, the
     * repository isn't called and null is returned, so callers must treat null as "not created".
     * Exceptions are logged and rethrown.
     */
    public String createExtraOrder(ExtraOrderReq extraOrderReq) throws Exception {
        // The key is the prefix followed directly by the order number, e.g. order 123 gives
        // "ancillary-EXT123".
        String lockKey = "ancillary-EXT" + extraOrderReq.getOrderNo();
        RLock extraLock = redissonClient.getLock(lockKey);
        String extraOrderNo = null;
        // The stopwatch measures the whole section, including the wait for the lock.
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            if (extraLock.tryLock(10L, TimeUnit.SECONDS)) {
                extraOrderNo = extraDomainRepository.createExtraOrder(extraOrderReq);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            log.error("createExtraOrder error:", e);
            throw e;
        } finally {
            // Unlocks only if this thread acquired the lock; after a timed-out tryLock there is
            // nothing to release, and unlocking a lock not held would throw.
            if (extraLock.isHeldByCurrentThread()) {
                extraLock.unlock();
            }
            stopWatch.stop();
        }
        // Reached only when no exception was thrown, so timings of failed calls are not logged.
        log.info("createExtraOrder cost:{}", stopWatch.getTotalTimeMillis());
        return extraOrderNo;
    }

    /**
     * Same locking pattern as creation, so two resets of one order run one at a time; null is
     * returned if the lock is not obtained within 10 seconds.
     */
    public String resetExtraOrder(ExtraOrderResetReq extraOrderResetReq) throws Exception {
        // The Reset prefix differs from the creation key, so a reset does not wait on a creation
        // for the same order.
        String lockKey = "ancillary-EXT-Reset" + extraOrderResetReq.getOrderNo();
        RLock extraLock = redissonClient.getLock(lockKey);
        String resetExtraOrder = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            if (extraLock.tryLock(10L, TimeUnit.SECONDS)) {
                resetExtraOrder = extraDomainRepository.resetExtraOrder(extraOrderResetReq);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            log.error("resetExtraOrder error:", e);
            throw e;
        } finally {
            if (extraLock.isHeldByCurrentThread()) {
                extraLock.unlock();
            }
            stopWatch.stop();
        }
        log.info("resetExtraOrder cost:{}", stopWatch.getTotalTimeMillis());
        return resetExtraOrder;
    }

    /**
     * Marks the extra order CANCELED without taking a lock, passing null for supplier order id,
     * issued time and confirmation code, and returns the count the repository reports.
     */
    public int cancelExtraOrder(String extraOrderNo) {
        return extraDomainRepository.alterExtraOrder(extraOrderNo, OrderStatusEnum.CANCELED, null, null, null);
    }

    /**
     * Returns the repository's view of the extra orders for the given user order.
     */
    public List<ExtraOrderRS> getExtraOrder(String orderNo) {
        return extraDomainRepository.getExtraOrder(orderNo);
    }

    /**
     * Places a TripAdd v1 order for every passenger on the user order, priced in EUR at the
     * merchant order's verify price, and records the outcome on the extra order. Everything up to
     * the supplier call runs outside the try block. A missing contact, an empty passenger list or
     * a null birthday therefore throws to the caller without changing the order status.
     */
    public void tripAddOrder(MerchantExtraOrder merchantExtraOrder, List<MerchantExtraItem> merchantExtraItemList, boolean isBundle, String inFunnelOrderNo, String productType) {
        log.info("tripAdd VLG order start merchantExtraOrder : {}, merchantExtraItemList : {}, productType : {}", JSON.toJSONString(merchantExtraOrder), JSON.toJSONString(merchantExtraItemList), productType);
        String orderNo = merchantExtraOrder.getOrderNo();
        TripAddCreateOrderRequest tripAddCreateOrderRequest = new TripAddCreateOrderRequest();
        tripAddCreateOrderRequest.setCurrency(TripAddCurrencyEnum.EUR.name());
        // The merchant order's extraRefId is sent as the supplier bundle offer, and the merchant
        // extra order number as the client reference.
        tripAddCreateOrderRequest.setBundle_offer_id(merchantExtraOrder.getExtraRefId());
        tripAddCreateOrderRequest.setClient_reference_id(merchantExtraOrder.getMerchantExtraOrderNo());
        tripAddCreateOrderRequest.setPrice(merchantExtraOrder.getVerifyPrice());
        //获取订单所有乘客
        List<OrderPassenger> orderPassengerList = orderPassengerMapper.selectList(Wrappers.<OrderPassenger>lambdaQuery()
                .eq(OrderPassenger::getOrderNo, merchantExtraOrder.getOrderNo()));

        //获取订单联系人
        OrderContact orderContact = orderContactMapper.selectOne(Wrappers.<OrderContact>lambdaQuery()
                .eq(OrderContact::getOrderNo, merchantExtraOrder.getOrderNo()));
        //获取要预定的产品
        List<String> products = merchantExtraItemList.stream().map(MerchantExtraItem::getProductOfferId).collect(Collectors.toList());
        //组装 tripAdd passenger purchases
        List<TripAddPassengerPurchase> tripAddPassengerPurchases = orderPassengerList.stream().map(orderPassenger -> {
            TripAddPassengerPurchase passengerPurchase = new TripAddPassengerPurchase();
            TripAddOrderPassenger passenger = new TripAddOrderPassenger();
            passenger.setFirst_name(orderPassenger.getFirstName());
            passenger.setLast_name(orderPassenger.getLastName());
            String passengerType = orderPassenger.getPassengerType();
            // Types other than ADT, CHD and INF leave the age category unset; the same applies to
            // genders other than MALE and FEMALE below.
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
            // Birthday is formatted as yyyy-MM-dd, so every passenger needs a birthday value.
            passenger.setDate_of_birth(orderPassenger.getBirthday().format(formatter));
            passengerPurchase.setPassenger(passenger);
            // Every passenger gets the same list, holding the offer ids of all items, so each item
            // is requested once per passenger.
            passengerPurchase.setProducts(products);
            return passengerPurchase;
        }).collect(Collectors.toList());
        tripAddCreateOrderRequest.setPassenger_purchases(tripAddPassengerPurchases);

        // The first passenger returned by the query supplies the customer name, while phone and
        // email come from the contact.
        OrderPassenger customer = orderPassengerList.get(0);
        TripAddCustomer tripAddCustomer = new TripAddCustomer();
        // Area code and mobile are joined with no separator, e.g. "44" and "7700900" give
        // "447700900".
        tripAddCustomer.setPhone(orderContact.getAreaCode() + orderContact.getMobile());
        tripAddCustomer.setEmail(orderContact.getEmail());
        tripAddCustomer.setFirst_name(customer.getFirstName());
        tripAddCustomer.setLast_name(customer.getLastName());
        tripAddCreateOrderRequest.setCustomer(tripAddCustomer);

        // The contact email is the single confirmation recipient.
        List<TripAddConfirmationRecipient> tripAddConfirmationRecipients = new ArrayList<>();
        TripAddConfirmationRecipient confirmationRecipient = new TripAddConfirmationRecipient();
        confirmationRecipient.setEmail(orderContact.getEmail());
        tripAddConfirmationRecipients.add(confirmationRecipient);
        tripAddCreateOrderRequest.setConfirmation_recipients(tripAddConfirmationRecipients);
        // Covers the supplier call and the status updates after it; any exception here, including
        // one from the repository update, ends in ISSUANCE_FAILURE below.
        try {
            ProviderResult<TripAddCreateOrderResponse> tripAddCreateOrderResponseProviderResult = tripAddService.orders(tripAddCreateOrderRequest);
            log.info("extra tripAdd {} order result :{}", productType, JSONObject.toJSONString(tripAddCreateOrderResponseProviderResult));
            // isSuccess reports the call result; the supplier's own order status is checked
            // separately next.
            if (tripAddCreateOrderResponseProviderResult.isSuccess()) {
                TripAddCreateOrderResponse tripAddCreateOrderResponse = tripAddCreateOrderResponseProviderResult.getBusinessObject();
                // A status other than COMPLETED only raises an alert; the order is still marked
                // ISSUED below.
                if (!StrUtil.equals(TripAddOrderStatusEnum.COMPLETED.name(), tripAddCreateOrderResponse.getStatus())) {
                    boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary TripAdd " + productType + " creation order status is not COMPLETED for User Order: " + orderNo + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , TripAdd order status is: " + tripAddCreateOrderResponse.getStatus() + ", Please contact product development !");
                    log.error("orderNo :{}, Supplier ancillary TripAdd {} creation order status is not COMPLETED is :{} dingding alarm send : {}", orderNo, productType, tripAddCreateOrderResponse.getStatus(), b);
                }

                // Issue time is the server's local time when the response is handled, not a time
                // taken from the supplier.
                String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);

                // Stores the supplier order id and confirmation code with the ISSUED status.
                extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUED,
                        tripAddCreateOrderResponse.getId(), issuedTime, tripAddCreateOrderResponse.getConfirmation_code());

            } else {
                // A failed result marks the order ISSUANCE_FAILURE, and the alert carries the
                // result code message.
                extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, null, null, null);
                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary TripAdd " + productType + " creation failure for User Order: " + orderNo + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , Exception: " + tripAddCreateOrderResponseProviderResult.getResultCodeMsg());
                log.error("orderNo :{}, Supplier ancillary TripAdd {} create failure：{} dingding alarm send : {}", orderNo, productType, tripAddCreateOrderResponseProviderResult.getResultCodeMsg(), b);
            }
        } catch (Exception e) {
            log.error("insuranceOrderNo:{} tripAdd order failure :", merchantExtraOrder.getExtraOrderNo(), e);
            // If this update itself throws, the exception leaves the method and no alert is sent.
            extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, null, null, null);
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary TripAdd " + productType + " creation failure for User Order: " + orderNo
                    + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , Exception: " + e);
            log.error("orderNo:{}, catch Supplier ancillary TripAdd {} create failure : {} dingding alarm send : {}", orderNo, productType, e, b);
        }

    }


    /**
     * Places a TripAdd v2 order through createOrderV2, wrapping the request in an info object that
     * carries the offer id. Unlike v1, eSIM products are split per passenger, and other product
     * types send all items to every passenger. As in v1, data loading and request building run
     * outside the try block.
     */
    public void tripaddV2CreateOrder(MerchantExtraOrder merchantExtraOrder, List<MerchantExtraItem> merchantExtraItemList, boolean isBundle, String inFunnelOrderNo, String productType) {
        log.info("tripadd v2 {} Create Order start merchantExtraOrder : {}, merchantExtraItemList : {}", productType, JSON.toJSONString(merchantExtraOrder), JSON.toJSONString(merchantExtraItemList));
        String orderNo = merchantExtraOrder.getOrderNo();
        TripaddV2CreateOrderRequestInfo tripaddV2CreateOrderRequestInfo = new TripaddV2CreateOrderRequestInfo();
        tripaddV2CreateOrderRequestInfo.setOfferId(merchantExtraOrder.getExtraRefId());
        TripaddV2CreateOrderRequest tripaddV2CreateOrderRequest = new TripaddV2CreateOrderRequest();
        tripaddV2CreateOrderRequest.setClient_reference_id(merchantExtraOrder.getMerchantExtraOrderNo());
        // toPlainString keeps the price out of exponent notation, e.g. a BigDecimal of 1E+2 is
        // sent as "100".
        tripaddV2CreateOrderRequest.setLocal_total_price(merchantExtraOrder.getVerifyPrice().toPlainString());
        //获取订单所有乘客
        List<OrderPassenger> orderPassengerList = orderPassengerMapper.selectList(Wrappers.<OrderPassenger>lambdaQuery()
                .eq(OrderPassenger::getOrderNo, merchantExtraOrder.getOrderNo()));
        //获取要预定的产品
        List<String> products = merchantExtraItemList.stream().map(MerchantExtraItem::getProductOfferId).collect(Collectors.toList());
        //eSIM 按乘客分组产品
        Map<String, List<String>> passengerProductMap = Maps.newHashMap();
        if (StrUtil.equals("eSIM", productType)) {
            // Groups offer ids by each item's passenger number, e.g. items (P1,a), (P1,b), (P2,c)
            // give {P1:[a,b], P2:[c]}.
            passengerProductMap = merchantExtraItemList.stream().collect(Collectors.groupingBy(MerchantExtraItem::getPassengerNo, Collectors.mapping(MerchantExtraItem::getProductOfferId, Collectors.toList())));
        }
        //获取订单联系人
        OrderContact orderContact = orderContactMapper.selectOne(Wrappers.<OrderContact>lambdaQuery()
                .eq(OrderContact::getOrderNo, merchantExtraOrder.getOrderNo()));
        //组装 tripAdd passenger purchases
        List<TripAddPassengerPurchase> tripAddPassengerPurchases = Lists.newArrayList();
        for (OrderPassenger orderPassenger : orderPassengerList) {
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
            // For eSIM, the shared list is replaced by the entry looked up with the passenger's
            // id, and a passenger without an entry gets an empty list rather than null. For other
            // types, products keeps all offer ids from every item.
            if (StrUtil.equals("eSIM", productType)) {
                products = passengerProductMap.get(orderPassenger.getPassengerId());
                if (products == null) {
                    products = new ArrayList<>();
                }
            }
            passengerPurchase.setProducts(products);
            tripAddPassengerPurchases.add(passengerPurchase);
        }
        tripaddV2CreateOrderRequest.setPassenger_purchases(tripAddPassengerPurchases);

        // As in v1, the first passenger names the customer and the contact supplies phone and
        // email; an empty passenger list throws here.
        OrderPassenger customer = orderPassengerList.get(0);
        TripAddCustomer tripAddCustomer = new TripAddCustomer();
        tripAddCustomer.setPhone(orderContact.getAreaCode() + orderContact.getMobile());
        tripAddCustomer.setEmail(orderContact.getEmail());
        tripAddCustomer.setFirst_name(customer.getFirstName());
        tripAddCustomer.setLast_name(customer.getLastName());
        tripaddV2CreateOrderRequest.setCustomer(tripAddCustomer);
        List<TripAddConfirmationRecipient> tripAddConfirmationRecipients = new ArrayList<>();
        TripAddConfirmationRecipient confirmationRecipient = new TripAddConfirmationRecipient();
        confirmationRecipient.setEmail(orderContact.getEmail());
        tripAddConfirmationRecipients.add(confirmationRecipient);
        tripaddV2CreateOrderRequest.setConfirmation_recipients(tripAddConfirmationRecipients);
        // The nested request must be attached before the call, since only the info object is sent.
        tripaddV2CreateOrderRequestInfo.setTripaddV2CreateOrderRequest(tripaddV2CreateOrderRequest);

        try {
            log.info("extra tripadd v2 {} Create Order request :{}", productType, JSONObject.toJSONString(tripaddV2CreateOrderRequestInfo));
            ProviderResult<TripaddV2CreateOrderResponse> tripaddV2CreateOrderResponseProviderResult = tripAddService.createOrderV2(tripaddV2CreateOrderRequestInfo);
            log.info("extra tripadd v2 {} Create Order result :{}", productType, JSONObject.toJSONString(tripaddV2CreateOrderResponseProviderResult));
            if (tripaddV2CreateOrderResponseProviderResult.isSuccess()) {
                TripaddV2CreateOrderResponse tripaddV2CreateOrderResponse = tripaddV2CreateOrderResponseProviderResult.getBusinessObject();
                // As in v1, a non-COMPLETED status only raises an alert; the order is still marked
                // ISSUED.
                if (!StrUtil.equals(TripAddOrderStatusEnum.COMPLETED.name(), tripaddV2CreateOrderResponse.getStatus())) {
                    boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary Tripadd v2 " + productType + " creation order status is not COMPLETED for User Order: " + orderNo + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , Tripadd v2 order status is: " + tripaddV2CreateOrderResponse.getStatus() + ", Please contact product development !");
                    log.error("orderNo :{}, Supplier ancillary Tripadd v2 {} creation order status is not COMPLETED is :{} dingding alarm send : {}", orderNo, productType, tripaddV2CreateOrderResponse.getStatus(), b);
                }

                String issuedTime = LocalDateTime.now().format(DEP_ARR_FORMATTER);

                extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUED,
                        tripaddV2CreateOrderResponse.getId(), issuedTime, tripaddV2CreateOrderResponse.getConfirmation_code());

            } else {
                // A failed result marks the order ISSUANCE_FAILURE and alerts with the result code
                // message.
                extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, null, null, null);
                boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Supplier ancillary Tripadd v2 " + productType + " creation failure for User Order: " + orderNo + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , Exception: " + tripaddV2CreateOrderResponseProviderResult.getResultCodeMsg());
                log.error("orderNo :{}, Supplier ancillary Tripadd v2 {} create failure：{} dingding alarm send : {}", orderNo, productType, tripaddV2CreateOrderResponseProviderResult.getResultCodeMsg(), b);
            }

        } catch (Exception e) {
            log.error("extraOrderNo:{} tripadd v2 Create Order failure :", merchantExtraOrder.getExtraOrderNo(), e);
            // An exception from this update escapes the method before the alert is sent.
            extraDomainRepository.alterExtraOrder(merchantExtraOrder.getExtraOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, null, null, null);
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, " catch Supplier ancillary Tripadd v2 " + productType + " creation failure for User Order: " + orderNo
                    + " , merchantExtraOrderNo: " + merchantExtraOrder.getMerchantExtraOrderNo() + " , Exception: " + e);
            log.error("orderNo:{}, catch Supplier ancillary Tripadd v2 {} create failure : {} dingding alarm send : {}", orderNo, productType, e, b);
        }
    }

}
