/*
 * Consumes payment notifications in order and, for orders that include a paid luggage-related
 * bundle from the external provider, fetches a live offer and then places the insurance order. It
 * skips after-sale messages, then loads the paid, non-deleted BRB insurance orders and their
 * luggage-protection items. From passengers, flights, segments and the order language it builds
 * one bundle-offer request and sends it through tripAddService. The returned price and offer id
 * are written back to the insurance orders and items. The orders and items are then read again and
 * passed to insuranceDomain.tripAddOrder. Any exception is caught, logged and reported through
 * dingDingService, and it never leaves onMessage, so the listener treats the message as handled.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceOrderService;
import com.pribedor.flight.reservation.domain.ancillary.InsuranceDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.TripaddCategoryEnum;
import com.pribedor.infra.client.util.LangTypeEnum;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.tripAdd.TripAddPassenger;
import com.pribedor.provider.aggregator.model.tripAdd.TripAddProduct;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddAvailableData;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferRequest;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddCreateBundleOfferResponse;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddDestination;
import com.pribedor.provider.aggregator.model.tripAdd.bundleOffers.TripAddFlight;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddAgeCategoryEnum;
import com.pribedor.provider.aggregator.model.tripAdd.enums.TripAddCurrencyEnum;
import com.pribedor.provider.aggregator.service.ancillary.TripAddService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ConsumeMode.ORDERLY makes the listener container deliver messages from one queue one at a time,
 * so two notifications in the same queue are never processed in parallel.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_TripAdd_BRB", consumerGroup = "tripAdd-order-BRB-consumer", consumeMode = ConsumeMode.ORDERLY)
public class TripaddBRBOrderConsumer implements RocketMQListener<PaymentNotification> {
    private static final Logger log = LoggerFactory.getLogger(TripaddBRBOrderConsumer.class);

    /**
     * check = false lets the application start even if no provider for this interface is available
     * yet; the failure then surfaces on the first bundleOffers call, inside the try block.
     */
    @DubboReference(check = false, version = "1.0.0")
    private TripAddService tripAddService;

    /**
     * Used for two kinds of alert: a cost mismatch larger than the threshold, where processing
     * goes on, and any exception, which ends processing of the message.
     */
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    @Autowired
    private IOrderBizAirService orderBizAirService;

    @Autowired
    private IOrderPassengerService orderPassengerService;

    @Autowired
    private IOrderFlightService orderFlightService;

    @Autowired
    private IOrderSegmentService orderSegmentService;

    /**
     * The mappers are used for the raw selects, while the service beans below do the conditional
     * updates.
     */
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    @Autowired
    private IMerchantInsuranceOrderService merchantInsuranceOrderService;

    @Autowired
    private IMerchantInsuranceItemService iMerchantInsuranceItemService;

    @Autowired
    private InsuranceDomain insuranceDomain;

    /**
     * Sent as bundle_id in every offer request, so all offers fetched here are for this single
     * configured bundle.
     */
    @Value("${tripAdd.luggageProtection.bundleId}")
    private String luggageProtectionBundleId;

    /**
     * Parses flight times stored as 12-digit strings with no seconds field.
     */
    private static final DateTimeFormatter flightDateFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /**
     * Output format with no zone and no fraction; a time parsed with the pattern above always
     * prints seconds as 00.
     */
    private static final DateTimeFormatter localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");


    @Override
    public void onMessage(PaymentNotification paymentNotification) {

            try {
                log.info("Topic_Order_TripAdd_BRB consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), JSON.toJSONString(paymentNotification),ProductContextHolder.getProductContext().getTraceId());

                // After-sale notifications return early, so only first-time sales go on to fetch
                // an offer and create a provider order.
                if (paymentNotification.getAfterSale()) {
                    log.info("tripadd BRB after sale no processing !");
                    return;
                }
                String orderNo = paymentNotification.getOrderNo();
                // Only orders whose status equals the payment-success supplier code count; if none
                // match, the message is consumed with no further work and no success log.
                List<MerchantInsuranceOrder>  merchantInsuranceOrderList = merchantInsuranceOrderMapper.selectList(Wrappers.<MerchantInsuranceOrder>lambdaQuery().eq(MerchantInsuranceOrder::getOrderNo, paymentNotification.getOrderNo()).eq(MerchantInsuranceOrder::getProduct, "BRB").eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.TripAdd.getType()).eq(MerchantInsuranceOrder::getStatus,OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()).eq(MerchantInsuranceOrder::getLogicalDelete,0));
                if (CollectionUtil.isNotEmpty(merchantInsuranceOrderList)) {
                    // Items are matched by order number and luggage-protection type, not by the
                    // orders found above. This list feeds the passenger set, the price check, the
                    // per-order counts and the item updates.
                    List<MerchantInsuranceItem> merchantInsuranceLpItemList = merchantInsuranceItemMapper.selectList(Wrappers.<MerchantInsuranceItem>lambdaQuery().eq(MerchantInsuranceItem::getMerchantOrderNo, orderNo).eq(MerchantInsuranceItem::getInsuranceType, TripaddCategoryEnum.LUGGAGE_PROTECTION.getType()).eq(MerchantInsuranceItem::getLogicalDelete, 0));

                    TripAddCreateBundleOfferRequest tripAddCreateBundleOfferRequest = new TripAddCreateBundleOfferRequest();
                    // 设置保险产品id
                    tripAddCreateBundleOfferRequest.setBundle_id(luggageProtectionBundleId);
                    // 设置货币代码 EUR
                    tripAddCreateBundleOfferRequest.setCurrency(TripAddCurrencyEnum.EUR.name());
                    // A set, so a passenger who appears on several items is sent to the provider
                    // only once.
                    Set<String> passengerNoSet = merchantInsuranceLpItemList.stream().map(MerchantInsuranceItem::getPassengerNo).collect(Collectors.toSet());
                    List<OrderPassenger> orderPassengerList = orderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).in(OrderPassenger::getPassengerId, passengerNoSet).list();
                    //乘客信息
                    List<TripAddPassenger> tripAddPassengers = orderPassengerList.stream().map(orderPassenger -> {
                        TripAddPassenger tripAddPassenger = new TripAddPassenger();
                        String passengerType = orderPassenger.getPassengerType();
                        if ("ADT".equals(passengerType)) {
                            tripAddPassenger.setAge_category(TripAddAgeCategoryEnum.ADULT.name());
                        } else if ("CHD".equals(passengerType)) {
                            tripAddPassenger.setAge_category(TripAddAgeCategoryEnum.CHILD.name());
                        } else if ("INF".equals(passengerType)) {
                            tripAddPassenger.setAge_category(TripAddAgeCategoryEnum.INFANT.name());
                        }
                        return tripAddPassenger;
                    }).collect(Collectors.toList());
                    tripAddCreateBundleOfferRequest.setPassengers(tripAddPassengers);
                    //AvailableData
                    TripAddAvailableData available_data = new TripAddAvailableData();
                    // These flags tell the provider which extra customer data will be available.
                    available_data.setCustomer_phone(true);
                    available_data.setPassenger_citizenship(true);
                    available_data.setPassenger_date_of_birth(true);
                    tripAddCreateBundleOfferRequest.setAvailable_data(available_data);


                    List<OrderFlight> orderFlightList = orderFlightService.lambdaQuery().eq(OrderFlight::getOrderNo, orderNo).list();
                    List<OrderSegment> orderSegmentList = orderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).list();
                    // Sorting by id before grouping keeps each flight's segment list in id order,
                    // because groupingBy adds elements in encounter order.
                    orderSegmentList.sort(Comparator.comparing(OrderSegment::getId));
                    //按航班分组
                    Map<String, List<OrderSegment>> flightOutInSegmentMap = orderSegmentList.stream()
                            .collect(Collectors.groupingBy(OrderSegment::getFlightId));
                    // One-way flights and round-trip sequence 1 fill the outbound part, the
                    // destination and the arrival time; round-trip sequence 2 fills the inbound
                    // part and return_date_time. Any other trip type or sequence is ignored, and
                    // when two flights hit the same branch the later one overwrites the earlier.
                    orderFlightList.forEach(
                        orderFlight->{
                            if (StringUtils.equals("one way",orderFlight.getTripType())) {
                                //去程航班
                                List<TripAddFlight> outboundFlights = segment2TripAddFlight(flightOutInSegmentMap,orderFlight);
                                tripAddCreateBundleOfferRequest.setOutbound_flights(outboundFlights);
                                //目的地
                                TripAddDestination destination = new TripAddDestination();
                                destination.setIata(orderFlight.getArrAirportCode());
                                tripAddCreateBundleOfferRequest.setDestination(destination);
                                //抵达日期和时间，YYYY-MM-DDTHH:mm:ss
                                tripAddCreateBundleOfferRequest.setArrival_date_time(flightDateTime2LocalDateTime(orderFlight.getArrTime()));
                            } else if (StringUtils.equals("round trip",orderFlight.getTripType())) {
                                if (1 == orderFlight.getFlightSequence()) {
                                    //去程航班
                                    List<TripAddFlight> outboundFlights = segment2TripAddFlight(flightOutInSegmentMap,orderFlight);
                                    tripAddCreateBundleOfferRequest.setOutbound_flights(outboundFlights);
                                    //目的地
                                    TripAddDestination destination = new TripAddDestination();
                                    destination.setIata(orderFlight.getArrAirportCode());
                                    tripAddCreateBundleOfferRequest.setDestination(destination);
                                    //抵达日期和时间，YYYY-MM-DDTHH:mm:ss
                                    tripAddCreateBundleOfferRequest.setArrival_date_time(flightDateTime2LocalDateTime(orderFlight.getArrTime()));


                                } else if (2 == orderFlight.getFlightSequence()) {
                                    //回程航班
                                    List<TripAddFlight> inboundFlights = segment2TripAddFlight(flightOutInSegmentMap,orderFlight);
                                    // The return time is taken from the inbound flight's arrival
                                    // time, converted the same way as the outbound arrival.
                                    tripAddCreateBundleOfferRequest.setInbound_flights(inboundFlights);
                                    //回程日期和时间，YYYY-MM-DDTHH:mm:ss
                                    tripAddCreateBundleOfferRequest.setReturn_date_time(flightDateTime2LocalDateTime(orderFlight.getArrTime()));
                                }
                            }
                        }
                );
                    // The order's business record must exist, since its language is read at once;
                    // a missing row ends in the catch block below.
                    OrderBizAir orderBizAir = orderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo, orderNo).one();
                    LangTypeEnum langTypeEnum = LangTypeEnum.valueOfMsg(orderBizAir.getLanguage());
                    // The language message is passed through tripaddLang, which changes only two
                    // codes.
                    tripAddCreateBundleOfferRequest.setLanguage(tripaddLang(langTypeEnum.getMsg()));
                    // A failed result is logged and thrown, so it reaches the catch block and
                    // raises an alert instead of updating any rows.
                    ProviderResult<TripAddCreateBundleOfferResponse> tripAddBundleOfferResponseProviderResult = tripAddService.bundleOffers(tripAddCreateBundleOfferRequest);
                    if (!tripAddBundleOfferResponseProviderResult.isSuccess()) {
                        log.error("{}, provider tripadd BRB bundle offer failed, result : {}", orderNo, JSONObject.toJSONString(tripAddBundleOfferResponseProviderResult));
                        throw new RuntimeException("provider tripadd LP bundle offer failed, result : " + tripAddBundleOfferResponseProviderResult.getResultCodeMsg());
                    }
                    log.info("{}, provider tripadd BRB bundle offer success, result : {}", orderNo, JSONObject.toJSONString(tripAddBundleOfferResponseProviderResult));
                    TripAddCreateBundleOfferResponse tripAddBundleOfferResponse = tripAddBundleOfferResponseProviderResult.getBusinessObject();
                    List<TripAddProduct> products = tripAddBundleOfferResponse.getProducts();
                    // An empty product list is treated as a failure, because the first product
                    // supplies both prices.
                    if (CollectionUtil.isEmpty(products)) {
                        log.info("orderNo {} tripadd BRB bundle offer products is Empty",orderNo);
                        throw new RuntimeException("provider tripadd BRB bundle offer products is Empty");
                    }
                    // Only the first product is used; any further products in the response are
                    // ignored.
                    TripAddProduct tripAddProduct = products.get(0);
                    //TripAdd的净成本+他们手续费
                    BigDecimal brbCostPrice = new BigDecimal(tripAddProduct.getPricing().getNet_price()).add(new BigDecimal(tripAddProduct.getPricing().getFee()));
                    // TripAdd的销售价格
                    BigDecimal brbSalePrice = new BigDecimal(tripAddProduct.getPricing().getTotal());

                    //校验请求的真实成本和TripAdd返回的成本，给出阈值为预警
                    BigDecimal threshold = new BigDecimal("0.03"); //差值阈值预警
                    // The alert fires if any item's purchase price differs from the provider cost
                    // by more than 0.03. With cost 11.50, a purchase price of 11.54 (difference
                    // 0.04) triggers it, while 11.53 (difference 0.03) does not. Either way,
                    // processing continues.
                    boolean hasPriceDifference = merchantInsuranceLpItemList.stream()
                        .anyMatch(item -> item.getPurchasePrice().subtract(brbCostPrice).abs().compareTo(threshold) > 0);
                    if (hasPriceDifference){
                        boolean sent = dingDingService.sendMessage(RobotType.ANCILLARY_CALIBRATE, "ancillary tripadd BRB cost price exceeds threshold cap for order: " + orderNo);
                        log.error("orderNo:{}, ancillary tripadd BRB cost price exceeds threshold cap : {} dingding alarm send : {}",orderNo,threshold,sent);
                    }

                // 使用stream和collectors按merchantInsuranceOrderNo分组
                Map<String, Long> insuranceOrderNoPersonCountMap = merchantInsuranceLpItemList.stream()
                        .collect(Collectors.groupingBy(
                                MerchantInsuranceItem::getMerchantInsuranceOrderNo,
                                Collectors.counting()
                        ));


                // 更新保险订单信息
                merchantInsuranceOrderList.stream().forEach(
                        order -> {
                            // The bundle price is the per-person sale price times that count; for
                            // example a total of 12.00 with 2 items gives 24.00. The offer id and
                            // the whole offer response JSON are stored on the same row.
                            merchantInsuranceOrderService.update(new LambdaUpdateWrapper<MerchantInsuranceOrder>()
                                    .set(MerchantInsuranceOrder::getBundlePrice, brbSalePrice.multiply(new BigDecimal(insuranceOrderNoPersonCountMap.get(order.getInsuranceOrderNo())))).set(MerchantInsuranceOrder::getInsuranceRefId, tripAddBundleOfferResponse.getId()).set(MerchantInsuranceOrder::getRuleDetailMap, JSON.toJSONString(tripAddBundleOfferResponse))
                                    .eq(MerchantInsuranceOrder::getOrderNo, orderNo)
                                    .eq(MerchantInsuranceOrder::getInsuranceOrderNo, order.getInsuranceOrderNo())
                                    .eq(MerchantInsuranceOrder::getLogicalDelete, 0));
                        }
                );

                //更新保险项信息
                merchantInsuranceLpItemList.forEach(merchantInsuranceItem -> {
                    // Each item gets the product id and the per-person cost, not multiplied,
                    // matched by its own merchantInsuranceNo.
                    iMerchantInsuranceItemService.update(new LambdaUpdateWrapper<MerchantInsuranceItem>().set(MerchantInsuranceItem::getProductOfferId, tripAddProduct.getId())
                        .set(MerchantInsuranceItem::getActualSupplierAmount, brbCostPrice)
                        .eq(MerchantInsuranceItem::getMerchantInsuranceNo, merchantInsuranceItem.getMerchantInsuranceNo())
                        .eq(MerchantInsuranceItem::getLogicalDelete, 0));
                });
                if (CollectionUtil.isNotEmpty(merchantInsuranceOrderList)) {
                    // The orders are read again so that the rows handed to the domain call carry
                    // the bundle price, reference id and rule details just written.
                    merchantInsuranceOrderList = merchantInsuranceOrderMapper.selectList(Wrappers.<MerchantInsuranceOrder>lambdaQuery().eq(MerchantInsuranceOrder::getOrderNo, paymentNotification.getOrderNo()).eq(MerchantInsuranceOrder::getProduct, "BRB").eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.TripAdd.getType()).eq(MerchantInsuranceOrder::getStatus,OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()).eq(MerchantInsuranceOrder::getLogicalDelete,0));
                    boolean isBundle = false;
                    String inFunnelOrderNo = "";
                    MerchantInsuranceOrder merchantInsuranceOrder;
                    // Two rows mean a bundle order and an in-funnel order exist side by side. The
                    // one flagged isAncillaryBundle 1 becomes the order to place, and the one
                    // flagged 0 supplies inFunnelOrderNo. Any other count takes the first row,
                    // with isBundle false and inFunnelOrderNo at its initial value.
                    if (merchantInsuranceOrderList.size() == 2) {
                        log.info("bundleExistInFunnelInsurance BRB, OrderNo:{}", paymentNotification.getOrderNo());
                        isBundle = true;
                        List<MerchantInsuranceOrder> bundleMerchantInsuranceOrderList = merchantInsuranceOrderList.stream().filter(insuranceOrder -> insuranceOrder.getIsAncillaryBundle() == 1).collect(Collectors.toList());
                        merchantInsuranceOrder = bundleMerchantInsuranceOrderList.get(0);
                        List<MerchantInsuranceOrder> inFunnelMerchantInsuranceOrderList = merchantInsuranceOrderList.stream().filter(insuranceOrder -> insuranceOrder.getIsAncillaryBundle() == 0).collect(Collectors.toList());
                        inFunnelOrderNo = inFunnelMerchantInsuranceOrderList.get(0).getInsuranceOrderNo();
                    } else {
                        merchantInsuranceOrder=merchantInsuranceOrderList.get(0);
                    }
                    // Items are reloaded by their link to the chosen order's
                    // merchantInsuranceOrderNo, so this list can differ from the
                    // luggage-protection list used above.
                    List<MerchantInsuranceItem> merchantInsuranceItemList = merchantInsuranceItemMapper.selectList(Wrappers.<MerchantInsuranceItem>lambdaQuery().eq(MerchantInsuranceItem::getMerchantOrderNo,merchantInsuranceOrder.getOrderNo()).eq(MerchantInsuranceItem::getMerchantOrderNoRelate, merchantInsuranceOrder.getMerchantInsuranceOrderNo()).eq(MerchantInsuranceItem::getLogicalDelete,0));
                        log.info("tripadd order BRB merchantInsuranceOrder : {}, merchantInsuranceItemList : {}", JSON.toJSONString(merchantInsuranceOrder), JSON.toJSONString(merchantInsuranceItemList));
                        // Creates the provider order for the chosen order and items, passing the
                        // bundle flag, the in-funnel order number and the product code BRB.
                        insuranceDomain.tripAddOrder(merchantInsuranceOrder,merchantInsuranceItemList,isBundle,inFunnelOrderNo,"BRB");
                    log.info("Topic_Order_TripAdd_BRB consumer success, traceId:{}",ProductContextHolder.getProductContext().getTraceId());
                }
                }
        } catch (Exception e) {
                // The exception is not rethrown, so the message will not be redelivered; the alert
                // and the log line carrying the trace id are the only record of the failure.
                boolean sent = dingDingService.sendMessage(RobotType.ANCILLARY_CALIBRATE, "Exception occurred during Tripadd offer after BRB processed the ancillary order. orderNo: " + paymentNotification.getOrderNo());
                log.error("Topic_Order_TripAdd_BRB consumer error:{},traceId:{},dingding alarm send :{}", e,ProductContextHolder.getProductContext().getTraceId(),sent);
        }
        
    }

    /**
     * Turns a flight's segments into request flights in the same id order, each with the operating
     * flight number, the two airports and both times formatted with localDateTimeFormatter. The
     * map must hold an entry for the flight's id.
     */
    private List<TripAddFlight> segment2TripAddFlight(Map<String, List<OrderSegment>> flightOutInSegmentMap, OrderFlight orderFlight) {
        List<OrderSegment> orderSegmentList = flightOutInSegmentMap.get(orderFlight.getFlightId());
        List<TripAddFlight> tripAddFlights = orderSegmentList.stream().map(
            orderSegment -> {
                TripAddFlight tripAddFlight = new TripAddFlight();
                tripAddFlight.setNumber(orderSegment.getOperatingFlightNo());
                tripAddFlight.setDeparture_airport(orderSegment.getDepAirportCode());
                tripAddFlight.setDestination_airport(orderSegment.getArrAirportCode());
                tripAddFlight.setDeparture_date_time(orderSegment.getDepDateTime().format(localDateTimeFormatter));
                tripAddFlight.setArrival_date_time(orderSegment.getArrDateTime().format(localDateTimeFormatter));
                return tripAddFlight;
            }
        ).collect(Collectors.toList());
        return tripAddFlights;
    }

    // 将yyyyMMddHHmm格式的时间字符串转换为yyyy-MM-dd'T'HH:mm:ss格式
    private static String flightDateTime2LocalDateTime(String flightDateTime) {
        // Input must match the 12-digit pattern exactly; otherwise parse throws
        // DateTimeParseException, which reaches the caller's catch block.
        LocalDateTime localDateTime = LocalDateTime.parse(flightDateTime, flightDateFormatter);
        return localDateTime.format(localDateTimeFormatter);
    }

    /**
     * Replaces the codes for Norwegian and Malay with "no" and "ms"; every other value, null
     * included, is returned unchanged.
     */
    private static String tripaddLang(String lang){
        if (StrUtil.equals(lang, LangTypeEnum.NORWAY.getMsg())) {
            return "no";
        }
        else if (StrUtil.equals(lang, LangTypeEnum.MALAYSIA.getMsg())) {
            return "ms";
        }
        return lang;
    }
}
