package com.pribedor.flight.reservation.domain.reservation.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.google.common.collect.Lists;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.ExtraOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.gateway.api.fight.order.req.OrderInfo;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.dto.PolicyReqDTO;
import com.pribedor.infra.enums.PolicyTypeEnum;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.infra.service.api.PolicyChangeService;
import com.pribedor.quotation.model.context.VerifyRequestModel;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;
import com.pribedor.quotation.model.context.enums.PolicyType;
import com.pribedor.quotation.model.offer.OfferPricePolicyDetail;
import com.pribedor.quotation.model.offer.OfferResult;
import com.pribedor.quotation.model.offer.OfferSegmentSupplier;
import com.pribedor.quotation.model.response.Offer;
import com.pribedor.quotation.model.response.Price;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);


    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    /**
     * check = false lets the application start without a provider. A missing provider then fails
     * at call time and is caught as an error.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CurrencyConverter currencyConverter;

    /**
     * 订单 Service
     */
    @Autowired
    private IOrderBizAirService iOrderBizAirService;
    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderPassengerService iOrderPassengerService;

    @Autowired
    private IOrderTicketPriceService iOrderTicketPriceService;

    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private BaggageOrderMapper baggageOrderMapper;

    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;
    @Autowired
    private BaggageOrderItemMapper baggageOrderItemMapper;
    @Autowired
    private CheckinSeatOrderItemMapper checkinSeatOrderItemMapper;
    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;
    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;
    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;
    @Autowired
    private ServiceOrderItemMapper serviceOrderItemMapper;

    @Autowired
    private AncillaryBundleOrderMapper ancillaryBundleOrderMapper;
    @Autowired
    private ExtraOrderItemMapper extraOrderItemMapper;

    @DubboReference(version = "1.0.0", check = false)
    private PolicyChangeService<String> policyCurrencyService;

    @Override
    @Transactional
    public ReservationResult calculateTicketPriceAndAncillaryPrice(String orderNo, OrderInfo orderInfo, OfferResult offerResultData) {
        try {
            log.info("CalculateTicketPriceAndAncillaryPrice方法,订单号={},ProductContext={}", orderNo, JSON.toJSONString(ProductContextHolder.getProductContext()));
            log.info("CalculateTicketPriceAndAncillaryPrice方法 orderNo:{},orderInfo:{},offerResultData:{}", orderNo, JSON.toJSONString(orderInfo), JSON.toJSONString(offerResultData));
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                    .eq(OrderGeneral::getOrderNo, orderNo));
            OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
            Integer generalOrderStatus = orderGeneral.getOrderStatus();
            log.info("CalculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={}", orderNo, generalOrderStatus,
                    JSON.toJSONString(ProductContextHolder.getProductContext()));
            // Only these general statuses are repriced. Any other status returns a plain error
            // without writing anything.
            if (OrderStatusEnum.INITIALIZED.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATING.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CONFIRMING_PAYMENT.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode() == generalOrderStatus) {
                log.info("calculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={},进入计算价格的逻辑....", orderNo, generalOrderStatus,
                        JSON.toJSONString(ProductContextHolder.getProductContext()));
                // These stored totals are what the later general-order sums use when orderInfo or
                // offerResultData is null. Otherwise they are replaced by the recomputed sums.
                BigDecimal orderTotal = orderBizAir.getOrderPrice();
                BigDecimal costTotal = orderBizAir.getCostPrice();
                if (orderInfo != null && offerResultData != null) {
                    VerifyRequestModel verifyRequestModel = offerResultData.getVerifyRequestModel();
                    Map<PolicyType, List<OfferPricePolicyDetail>> offerPriceMap = offerResultData.getOfferPriceMap();
                    // Only the first solution of the no-policy response is searched.
                    List<Offer> offersNoPolicy = verifyRequestModel.getNoPolicyResponse().getSolutions().get(0).getOffers();
                    Map<String, Offer> offerNpMap = offersNoPolicy.stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity()));
                    Offer offerNoPolicy = null;
                    // An entry matches when the order's offer id contains its key rather than
                    // equals it. If several keys match, the one seen last in HashMap order wins.
                    for (Map.Entry<String, Offer> stringOfferEntry : offerNpMap.entrySet()) {
                        if (orderInfo.getSolutionInfo().getOfferId().contains(stringOfferEntry.getKey())) {
                            offerNoPolicy = offerNpMap.get(stringOfferEntry.getKey());
                        }
                    }
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},offerNoPolicy:{}", orderNo, JSON.toJSONString(offerNoPolicy));
                    List<Offer> offersVerify = verifyRequestModel.getVerifyResponse().getSolutions().get(0).getOffers();
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},offersVerify:{}", orderNo, JSON.toJSONString(offersVerify));
                    Map<String, Offer> offerVerifyMap = offersVerify.stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity()));
                    // The verify offer is looked up by the exact offer id. If it is missing, the
                    // next line throws and the call returns an error.
                    Offer offerVerify = offerVerifyMap.get(orderInfo.getSolutionInfo().getOfferId());
                    // Each passenger type must appear at most once. A duplicate makes toMap throw,
                    // and the whole call fails.
                    Map<String, Price> priceVerifyMap = offerVerify.getPrices().stream()
                            .collect(Collectors.toMap(Price::getPassengerType, Function.identity()));
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},priceVerifyMap:{}", orderNo, JSON.toJSONString(priceVerifyMap));
                    List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
                    Map<String, OrderPassenger> passengerIdMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity()));
                    List<OrderTicketPrice> ticketPriceList = iOrderTicketPriceService.list(new LambdaQueryWrapper<OrderTicketPrice>()
                            .in(OrderTicketPrice::getOrderNo, orderNo));
                    List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>()
                            .eq(OrderSegment::getOrderNo, orderNo));
                    // 航段缺少航站楼时，将该订单航段的更新人标记为 terminalUpdate
                    if (orderSegmentList.stream().anyMatch(orderSegment -> StringUtils.isBlank(orderSegment.getDepTerminal())
                            || StringUtils.isBlank(orderSegment.getArrTerminal()))) {
                        iOrderSegmentService.lambdaUpdate()
                                .set(OrderSegment::getUpdateUserId, "terminalUpdate")
                                .eq(OrderSegment::getOrderNo, orderNo).update();
                        log.info("calculateTicketPriceAndAncillaryPrice 缺少航站楼 orderNo:{}", orderNo);
                    }
                    BigDecimal orderTotalPrice = BigDecimal.ZERO;
                    BigDecimal orderTotalTax = BigDecimal.ZERO;
                    BigDecimal costTotalPrice = BigDecimal.ZERO;
                    BigDecimal costTotalTax = BigDecimal.ZERO;
                    if (ticketPriceList != null && !ticketPriceList.isEmpty()) {
                        for (OrderTicketPrice orderTicketPrice : ticketPriceList) {
                            OrderPassenger orderPassenger = passengerIdMap.get(orderTicketPrice.getPassengerId());
                            // A passenger flagged by isAgeBetween7And11 is priced at the ADT
                            // verify price whatever their stored type. The same override is
                            // repeated in the markup loop below, so the two must stay in step.
                            boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);//判断乘客年龄是否在7-11岁之间
                            log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},orderPassenger:{},ageBetween7And11:{}", orderNo, JSON.toJSONString(orderPassenger), ageBetween7And11);
                            String passengerType;
                            if (ageBetween7And11) {
                                passengerType = "ADT";
                            } else {
                                passengerType = orderPassenger.getPassengerType();
                            }
                            // The verify prices must contain the resolved passenger type. A
                            // missing entry throws here and the whole call returns an error.
                            BigDecimal orderPrice = priceVerifyMap.get(passengerType).getGrossPrice();//销售单价
                            BigDecimal orderTax = priceVerifyMap.get(passengerType).getGrossTax();//销售单税
                            BigDecimal costPrice = new BigDecimal("0");
                            BigDecimal costTax = new BigDecimal("0");
                            // split is a Boolean and is unboxed by the if, so a null value throws.
                            Boolean split = offerResultData.getSplit();
                            // For a split offer, cost is the sum over all segment suppliers for
                            // the passenger's stored type, not the ADT override. Example: adult
                            // supplier prices 100 and 80 give a costPrice of 180. Any other type
                            // leaves cost at zero.
                            if (split) {
                                List<OfferSegmentSupplier> offerSegmentSupplierList = offerResultData.getOfferSegmentSupplierList();
                                for (OfferSegmentSupplier offerSegmentSupplier : offerSegmentSupplierList) {
                                    if (orderPassenger.getPassengerType().equals("ADT")) {
                                        Double adultPrice = offerSegmentSupplier.getRouting().getAdultPrice();
                                        Double adultTax = offerSegmentSupplier.getRouting().getAdultTax();
                                        // BigDecimal.valueOf(double) goes through Double.toString,
                                        // so 0.1 stays 0.1 rather than the binary expansion new
                                        // BigDecimal(double) would give. A null Double unboxes and
                                        // throws.
                                        costPrice = costPrice.add(BigDecimal.valueOf(adultPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(adultTax));
                                    } else if (orderPassenger.getPassengerType().equals("CHD")) {
                                        Double childPrice = offerSegmentSupplier.getRouting().getChildPrice();
                                        Double childTax = offerSegmentSupplier.getRouting().getChildTax();
                                        costPrice = costPrice.add(BigDecimal.valueOf(childPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(childTax));
                                    } else if (orderPassenger.getPassengerType().equals("INF")) {
                                        // Infant price and tax are Integer, unlike the adult and
                                        // child Double values. Null unboxes and throws.
                                        Integer infantPrice = offerSegmentSupplier.getRouting().getInfantPrice();
                                        Integer infantTax = offerSegmentSupplier.getRouting().getInfantTax();
                                        costPrice = costPrice.add(BigDecimal.valueOf(infantPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(infantTax));
                                    }
                                }
                            } else {
                                // Without split, cost comes from the single offer routing and uses
                                // the overridden passengerType. An unlisted type leaves cost and
                                // tax at zero.
                                switch (passengerType) {
                                    case "ADT":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                                        break;
                                    case "CHD":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                                        break;
                                    case "INF":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                                        break;
                                }
                            }
                            if(orderPrice != null){
                                // The ticket's markup change is added to the sale price only,
                                // never to tax. Example: gross price 100 and markup 5 add 105 to
                                // orderTotalPrice.
                                orderTotalPrice = orderTotalPrice.add(orderPrice).add(Optional.ofNullable(orderTicketPrice.getMarkupPriceChange()).orElse(BigDecimal.ZERO));
                            }
                            if(orderTax != null){
                                orderTotalTax = orderTotalTax.add(orderTax);
                            }
                            // Totals accumulate unrounded values while each ticket stores values
                            // rounded to 2 places. The sum of ticket rows can therefore differ
                            // from the air-order total by rounding.
                            costTotalPrice = costTotalPrice.add(costPrice);
                            costTotalTax = costTotalTax.add(costTax);
                            orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(orderPrice.add(Optional.ofNullable(orderTicketPrice.getMarkupPriceChange()).orElse(BigDecimal.ZERO)), 2));
                            orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(orderTax, 2));
                            orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(costPrice, 2));
                            orderTicketPrice.setCostTax(BigDecimalUtil.customRound(costTax, 2));

                            String priceSpecialRulesStr = orderTicketPrice.getPriceSpecialRules();
                            // The stored rules must already be a JSON object. Each policy list
                            // goes in under its PolicyType name and replaces any earlier entry
                            // with that name. offerPriceMap must be non-null here.
                            JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
                            offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                            orderTicketPrice.setPriceSpecialRules(priceSpecialRules.toJSONString());

                            iOrderTicketPriceService.updateById(orderTicketPrice);
                        }
                    }
                    // Auto-adjust fee is the ADT addPrice times the number of all passengers on
                    // the order, whatever their type. Example: addPrice 3 and 4 passengers give
                    // 12. A missing ADT entry makes the currency lookup throw.
                    if (offerPriceMap != null && offerPriceMap.get(PolicyType.FlightAutoAdjustPrice) != null) {
                        log.info("自动调价 orderNo:{},policy:{}", orderNo, offerPriceMap.get(PolicyType.FlightAutoAdjustPrice));

                        List<OfferPricePolicyDetail> offerPricePolicyDetails = offerPriceMap.get(PolicyType.FlightAutoAdjustPrice);
                        if (CollectionUtils.isNotEmpty(offerPricePolicyDetails)) {
                            // No merge function is given, so two auto-adjust entries for one
                            // passenger type make this throw.
                            Map<String, OfferPricePolicyDetail> policyDetailMap = offerPricePolicyDetails.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, policy -> policy));
                            if (policyDetailMap != null) {
                                BigDecimal autoPrice = Stream.of("ADT")
                                        .map(key -> Optional.ofNullable(policyDetailMap.get(key))
                                                .map(OfferPricePolicyDetail::getAddPrice)
                                                .orElse(BigDecimal.ZERO))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                orderBizAir.setAutoPriceFee(autoPrice == null ? new BigDecimal("0") : autoPrice.multiply(new BigDecimal(orderPassengers.size())))
                                        .setAutoPriceCurrency(policyDetailMap.get("ADT").getCurrency());
                            }
                        }
                    }
                    // META and PAYMENT must both be present and non-empty. The maps below tolerate
                    // null, but the get(0) calls for currency do not.
                    List<OfferPricePolicyDetail> metaPolicy = offerResultData.getOfferPriceMap().get(PolicyType.META);
                    List<OfferPricePolicyDetail> paymentPolicy = offerResultData.getOfferPriceMap().get(PolicyType.PAYMENT);

                    Map<String, OfferPricePolicyDetail> metaPolicyMap = Optional.ofNullable(metaPolicy).map(policies -> {
                        // For a duplicate passenger type the first policy entry is kept.
                        Map<String, OfferPricePolicyDetail> detailMap = policies.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, Function.identity(), (k1, k2) -> k1));
                        return detailMap;
                    }).orElse(new HashMap<>());

                    Map<String, OfferPricePolicyDetail> paymentPolicyMap = Optional.ofNullable(paymentPolicy).map(policies -> {
                        Map<String, OfferPricePolicyDetail> detailMap = policies.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, Function.identity(), (k1, k2) -> k1));
                        return detailMap;
                    }).orElse(new HashMap<>());

                    //meta策略币种
                    String metaPolicyCurrency = metaPolicy.get(0).getCurrency();
                    //paymeny策略币种
                    String paymentPolicyCurrency = paymentPolicy.get(0).getCurrency();

                    BigDecimal markupMeta = BigDecimal.ZERO;
                    BigDecimal markupPayment = BigDecimal.ZERO;

                    // Markups are summed once per passenger. Example: two adults with META
                    // addPrice 2 each give markupMeta 4. Types without a policy add zero.
                    for (OrderPassenger orderPassenger : orderPassengers) {
                        boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);//判断乘客年龄是否在7-11岁之间
                        String passengerType;
                        if (ageBetween7And11) {
                            passengerType = "ADT";
                        } else {
                            passengerType = orderPassenger.getPassengerType();
                        }
                        //Meta
                        OfferPricePolicyDetail metaPolicyByMap = metaPolicyMap.getOrDefault(passengerType, null);
                        BigDecimal metaAddPrice = metaPolicyByMap != null ? metaPolicyByMap.getAddPrice() : BigDecimal.ZERO;
                        markupMeta = markupMeta.add(metaAddPrice);

                        //PAYMENT
                        OfferPricePolicyDetail paymentPolicyByMap = paymentPolicyMap.getOrDefault(passengerType, null);
                        BigDecimal paymentAddPrice = paymentPolicyByMap != null ? paymentPolicyByMap.getAddPrice() : BigDecimal.ZERO;
                        markupPayment = markupPayment.add(paymentAddPrice);
                    }
                    // Recomputed sale and cost totals replace the stored air-order prices,
                    // including tax.
                    orderTotal = orderTotalPrice.add(orderTotalTax);
                    costTotal = costTotalPrice.add(costTotalTax);
                    orderBizAir.setVerifyRefTraceId(orderInfo.getVerifyRefTraceId());

                    String priceSpecialRulesStr = orderBizAir.getPriceSpecialRules();
                    JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
                    offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                    orderBizAir.setPriceSpecialRules(priceSpecialRules.toJSONString());

                    orderBizAir.setOrderPrice(orderTotal).setCostPrice(costTotal);

                    String orderExchangeRate = orderBizAir.getOrderExchangeRate();
                    JSONObject orderExchangeRateJson = JSON.parseObject(orderExchangeRate);

                    //订单的入账的汇率
                    BigDecimal order2CostRate = orderExchangeRateJson.getJSONObject(orderBizAir.getOrderCurrency() + "-" + orderBizAir.getCostCurrency()).getBigDecimal("exChangeRate");
                    //Meta策略的USD汇率
                    JSONObject metaPolicyRate = orderExchangeRateJson.getJSONObject(metaPolicyCurrency + "-" + "USD");
                    //Payment策略的USD汇率
                    JSONObject paymentPolicyRate = orderExchangeRateJson.getJSONObject(paymentPolicyCurrency + "-" + "USD");

                    // Markups are converted to USD so they can be subtracted in the USD profit
                    // below.
                    BigDecimal markupMetaUsd = markupMeta.multiply(metaPolicyRate.getBigDecimal("exChangeRate"));
                    BigDecimal markupPaymentUsd = markupPayment.multiply(paymentPolicyRate.getBigDecimal("exChangeRate"));

                    BigDecimal flightOrderChangePrice = BigDecimal.ZERO;
                    BigDecimal flightCostChangePrice = BigDecimal.ZERO;

                    //获取自己的供应商总价格
                    List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery()
                            .eq(OrderBizAirSupplier::getBizNo, orderBizAir.getBizNo())
                            .list();
                    // Supplier rows with a null order price are skipped. No rows gives zero.
                    BigDecimal supplierPrice = orderBizAirSuppliers.stream()
                            .map(OrderBizAirSupplier::getOrderPrice)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The supplier total is compared with the cost total just set above. compareTo
                    // ignores scale, so 500.0 and 500.00 count as equal. The absolute gap is
                    // stored either way, but prices only change when suppliers charge more than
                    // the recorded cost.
                    if (supplierPrice.compareTo(orderBizAir.getCostPrice()) != 0) {
                        orderBizAir.setCostSupplierDifferenceValue(supplierPrice.subtract(orderBizAir.getCostPrice()).abs());
                        //供应商结单价格大于记录的入账的价格
                        if(orderBizAir.getCostPrice().compareTo(supplierPrice) < 0){
                            //需要补款
                            //需要入账的的金额，需要乘以USD到订单币种的汇率
                            flightCostChangePrice = (supplierPrice.subtract(orderBizAir.getCostPrice()));
                            // The top-up is converted with the stored USD-to-order-currency rate
                            // and rounded to 2 places. Example: cost 500, suppliers 520 and rate
                            // 0.9 give a cost change of 20 and an order change of 18.00.
                            CurrencyExchangeRate usd2OrderCurrency = orderExchangeRateJson.getObject("USD"+"-"+orderBizAir.getOrderCurrency(),CurrencyExchangeRate.class);
                            BigDecimal usd2Order = usd2OrderCurrency.getExChangeRate();
                            flightOrderChangePrice = BigDecimalUtil.customRound(flightCostChangePrice.multiply(usd2Order),2);
                        }
                        log.info("calculateTicketPriceAndAncillaryPrice 供应变价 orderNo:{},flightCostChangePrice:{},flightOrderChangePrice:{}",orderNo,flightCostChangePrice.toPlainString(),flightOrderChangePrice.toPlainString());
                    }

                    // Both changes stay zero unless a top-up was computed, so these additions are
                    // no-ops otherwise.
                    orderBizAir.setOrderPrice(orderBizAir.getOrderPrice().add(flightOrderChangePrice));
                    orderBizAir.setCostPrice(orderBizAir.getCostPrice().add(flightCostChangePrice));

                    log.info("calculateTicketPriceAndAncillaryPrice 计算最终预期利润 orderNo:{},orderPrice:{},order2costRate{},costPrice:{},markupMeta:{},markupPayment:{},flightCostChangePrice:{}", orderNo,
                            orderBizAir.getOrderPrice().toPlainString(), order2CostRate.toPlainString(),
                            orderBizAir.getCostPrice().toPlainString(), markupMetaUsd.toPlainString(), markupPaymentUsd.toPlainString(),flightCostChangePrice.toPlainString());

                    // Expected profit in USD is the order price converted with the order-to-cost
                    // rate, minus the cost price (which already includes the top-up), minus both
                    // USD markups, minus the top-up. Example: 1000 × 0.5 = 500, then 500 − 420 − 5
                    // − 3 − 20 = 52.
                    BigDecimal flightProfit = orderBizAir.getOrderPrice()
                            .multiply(order2CostRate)
                            .subtract(orderBizAir.getCostPrice())
                            .subtract(markupMetaUsd)
                            .subtract(markupPaymentUsd)
                            .add(flightCostChangePrice.negate());
                    orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency("USD");

                    // 各乘客类型的价格信息
                    JSONObject costPriceInfo = new JSONObject();
                    // Box costs always come from the offer-detail routing, even for split offers.
                    // Promotion price and tax are set equal to the sale values here. Unlisted
                    // passenger types are not stored.
                    priceVerifyMap.forEach((passengerType, verifyPrice) -> {
                        BigDecimal boxCostPrice = new BigDecimal("0");
                        BigDecimal boxCostTax = new BigDecimal("0");
                        switch (passengerType) {
                            case "ADT":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                                break;
                            case "CHD":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                                break;
                            case "INF":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                                break;
                        }
                        PriceBoxInfo priceBoxInfo = new PriceBoxInfo();
                        priceBoxInfo.setPassengerType(passengerType)
                                .setSalePrice(verifyPrice.getGrossPrice())
                                .setSaleTax(verifyPrice.getGrossTax())
                                .setCostPrice(boxCostPrice)
                                .setCostTax(boxCostTax)
                                .setCostCurrency(orderBizAir.getCostCurrency())
                                .setOrderCurrency(orderBizAir.getOrderCurrency())
                                .setPromotionPrice(verifyPrice.getGrossPrice())
                                .setPromotionTax(verifyPrice.getGrossTax())
                                .setPromotionCurrency(orderBizAir.getOrderCurrency());
                        switch (passengerType) {
                            case "ADT":
                                costPriceInfo.put("adultPriceInfo", priceBoxInfo);
                                break;
                            case "CHD":
                                costPriceInfo.put("childPriceInfo", priceBoxInfo);
                                break;
                            case "INF":
                                costPriceInfo.put("infantPriceInfo", priceBoxInfo);
                                break;
                        }
                    });
                    orderBizAir.setCostPriceInfo(costPriceInfo.toJSONString());
                    offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                    log.info("订单号:{},OrderTotalPrice:{},OrderTotalTax:{},OrderTotal:{},ProductContext={}", orderNo, orderTotalPrice, orderTotalTax, orderTotal, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    log.info("订单号:{},CostTotalPrice:{},CostTotalTax:{},CostTotal:{},ProductContext={}", orderNo, costTotalPrice, costTotalTax, costTotal, JSON.toJSONString(ProductContextHolder.getProductContext()));
                }
                //计算行李的总价
                //计算选择行李订单
                BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new QueryWrapper<BaggageOrder>()
                        .eq("order_no", orderNo)
                        .eq("included", 0)
                        .eq("is_after_sale", 0)
                        .eq("is_product_package", 0)
                        .lambda()
                        .eq(BaggageOrder::getLogicalDelete, 0));
                List<BaggageOrderItem> baggageOrderItems = Lists.newArrayList();
                if (baggageOrder != null) {
                    baggageOrderItems = baggageOrderItemMapper.selectList(new QueryWrapper<BaggageOrderItem>()
                            .eq("baggage_order_no", baggageOrder.getBaggageOrderNo())
                            .eq("logical_delete", 0));
                }
                BigDecimal costPrice = BigDecimal.ZERO;
                BigDecimal salesPrice = BigDecimal.ZERO;
                // Baggage item sale price goes to the cost side and promotion price to the sales
                // side. No baggage order leaves both at zero.
                for (BaggageOrderItem baggageOrderItem : baggageOrderItems) {
                    costPrice = costPrice.add(baggageOrderItem.getSalePrice());
                    salesPrice = salesPrice.add(baggageOrderItem.getPromotionPrice());
                }

                //获取选座订单列表
                List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getOrderNo, orderNo)
                        .eq(CheckinSeatOrder::getLogicalDelete, 0));
                //获取出来捆绑订单

                List<CheckinSeatOrder> bundleCheckinSeatOrders = checkinSeatOrderList.stream().filter(item -> {
                    // isAncillaryBundle is compared by unboxing, so a null flag throws.
                    return item.getIsAncillaryBundle() == 1;
                }).collect(Collectors.toList());
                //获取子订单
                List<CheckinSeatOrderItem> checkinSeatOrderItems = checkinSeatOrderItemMapper.selectList(new QueryWrapper<CheckinSeatOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                // Seat items that belong to a bundle order are skipped, because the bundle's total
                // sale price is added once below. Seats add to sales only, never to cost.
                for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItems) {

                    boolean isBundle = bundleCheckinSeatOrders.stream().anyMatch(s -> {
                        return StrUtil.equals(checkinSeatOrderItem.getCheckinSeatOrderNo(), s.getCheckinSeatOrderNo());
                    });
                    if(isBundle){
                        continue;
                    }
                    salesPrice = salesPrice.add(checkinSeatOrderItem.getSalePrice());//售价
                }

                //获取保险order
                List<InsuranceOrder> insuranceOrderList = insuranceOrderMapper.selectList(new LambdaQueryWrapper<InsuranceOrder>()
                        .eq(InsuranceOrder::getOrderNo, orderNo)
                        .eq(InsuranceOrder::getLogicalDelete, 0));
                List<InsuranceOrder> bundleInsuranceOrders = insuranceOrderList.stream().filter(item -> {
                    return item.getIsAncillaryBundle() == 1;
                }).collect(Collectors.toList());
                List<InsuranceOrderItem> insuranceOrderItems = insuranceOrderItemMapper.selectList(new QueryWrapper<InsuranceOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                // Insurance items of bundle orders are skipped for the same reason as seats.
                for (InsuranceOrderItem insuranceOrderItem : insuranceOrderItems) {
                    boolean isBundle = bundleInsuranceOrders.stream().anyMatch(s -> {
                        return StrUtil.equals(insuranceOrderItem.getInsuranceOrderNo(), s.getInsuranceOrderNo());
                    });
                    if(isBundle){
                        continue;
                    }
                    salesPrice = salesPrice.add(insuranceOrderItem.getSalePrice());
                }

                List<ServiceOrderItem> serviceOrderItems = serviceOrderItemMapper.selectList(new QueryWrapper<ServiceOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                for (ServiceOrderItem serviceOrderItem : serviceOrderItems) {
                    salesPrice = salesPrice.add(serviceOrderItem.getSalePrice());
                }
                //获取捆绑子订单
                List<AncillaryBundleOrder> ancillaryBundleOrderLists = ancillaryBundleOrderMapper.selectList(new LambdaQueryWrapper<AncillaryBundleOrder>()
                        .eq(AncillaryBundleOrder::getOrderNo, orderNo)
                        .eq(AncillaryBundleOrder::getLogicalDelete, 0));
                // Each bundle contributes its total sale price once, which covers the seat and
                // insurance items skipped above.
                for (AncillaryBundleOrder ancillaryBundleOrder : ancillaryBundleOrderLists) {
                    salesPrice = salesPrice.add(ancillaryBundleOrder.getTotalSalePrice());
                }
                List<ExtraOrderItem> extraOrderItemList = extraOrderItemMapper.selectList(new LambdaQueryWrapper<ExtraOrderItem>()
                        .eq(ExtraOrderItem::getOrderNo, orderNo)
                        .eq(ExtraOrderItem::getLogicalDelete, 0));
                for (ExtraOrderItem extraOrderItem : extraOrderItemList) {
                    salesPrice = salesPrice.add(extraOrderItem.getSalePrice());
                }

                log.info("订单号:{},salesPrice:{},costPrice:{},ProductContext={}", orderNo, salesPrice, costPrice, JSON.toJSONString(ProductContextHolder.getProductContext()));
                // General cost is air cost plus baggage sale price. General order price is air
                // order price plus all ancillary sales. Both are rounded to 2 places.
                orderGeneral.setCostPrice(BigDecimalUtil.customRound(costTotal.add(costPrice), 2));
                orderGeneral.setOrderPrice(BigDecimalUtil.customRound(orderTotal.add(salesPrice), 2));
                // When a pay currency is already set, the pay price is computed and saved at once.
                // The policy step below can overwrite both currency and price. A rate fetched here
                // is not written back into the stored JSON.
                if (StringUtils.isNotBlank(orderGeneral.getPayCurrency())) {
                    //进行支付币种的计算
                    //获取汇率
                    String orderExchangeRateStr = orderBizAir.getOrderExchangeRate();
                    log.info("订单号:{},汇率:{},ProductContext={}", orderNo, orderExchangeRateStr, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    BigDecimal exChangeRate = null;
                    JSONObject orderExchangeRateJson = JSON.parseObject(orderExchangeRateStr);
                    String fromTo = orderGeneral.getOrderCurrency() + "-" + orderGeneral.getPayCurrency();
                    log.info("订单号:{},fromTo:{},ProductContext={}", orderNo, fromTo, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    if (!ObjectUtils.isEmpty(orderExchangeRateJson.getJSONObject(fromTo))) {
                        exChangeRate = orderExchangeRateJson.getJSONObject(fromTo).getBigDecimal("exChangeRate");
                    } else {
                        CurrencyExchangeRate currencyExchangeRate = currencyConverter.getExchangeRate(orderGeneral.getOrderCurrency(), orderGeneral.getPayCurrency()).getBusinessObject();
                        log.info("订单号:{},支付币种汇率: {},ProductContext={}", orderNo, JSON.toJSONString(currencyExchangeRate), JSON.toJSONString(ProductContextHolder.getProductContext()));
                        exChangeRate = currencyExchangeRate.getExChangeRate();
                    }
                    log.info("订单号:{},exChangeRate:{},ProductContext={}", orderNo, exChangeRate, JSON.toJSONString(ProductContextHolder.getProductContext()));

                    // Example: an order price of 100 at rate 1.1 gives 110 before DealPriceUtil
                    // applies the CurrenyCarryEnum rule for the pay currency.
                    BigDecimal payPrice = orderGeneral.getOrderPrice().multiply(exChangeRate);
                    BigDecimal payPriceResult = DealPriceUtil.dealPrice(payPrice, CurrenyCarryEnum.getByCurrey(orderGeneral.getPayCurrency()));
                    log.info("订单号:{},payPrice:{},ProductContext={}", orderNo, payPriceResult, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    log.info("payPrice002===payPriceResult:{},payCurrency:{}", payPriceResult, orderGeneral.getPayCurrency());
                    orderGeneral.setPayPrice(payPriceResult);
                    iOrderGeneralService.update(orderGeneral, new QueryWrapper<OrderGeneral>().eq("order_no", orderNo));
                }

                //调用货币策略接口
                PolicyReqDTO currencyPolicyReqDTO = new PolicyReqDTO();
                PolicyReqDTO.CurrencyPolicyReq currencyPolicyReq = currencyPolicyReqDTO.new CurrencyPolicyReq();
                currencyPolicyReq.setCid(orderGeneral.getCid());
                currencyPolicyReq.setSearchCurrency(orderGeneral.getOrderCurrency());
                currencyPolicyReqDTO.setCurrencyPolicyReq(currencyPolicyReq);
                // The currency policy is matched by cid and order currency. Its result string is
                // used as the payment currency.
                InfraResult<String> currencyPolicyResult = policyCurrencyService.handlerPolicy(PolicyTypeEnum.CURRENCY_POLICY, currencyPolicyReqDTO);
                log.info("get currencyPolicyResult result is {},traceId:{}", JSON.toJSONString(currencyPolicyResult), ProductContextHolder.getProductContext().getTraceId());
                if (currencyPolicyResult.isFailure()) {
                    log.error("get currencyPolicyResult result error, orderNo:{},traceId:{}", orderNo, ProductContextHolder.getProductContext().getTraceId());
                    // Only a CREATED_SUCCESSFULLY order is moved to CREATED_FAILED, with
                    // createTime reset. Any other status is left as it is. This write also saves
                    // the prices computed above.
                    if (OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus) {
                        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                        orderGeneral.setCreateTime(LocalDateTime.now());
                        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                                .eq(OrderBizAir::getOrderNo, orderNo));
                        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                                .eq(OrderGeneral::getOrderNo, orderNo));
                    }
                    return ReservationResult.error(ReservationResultEnum.MATCH_CURRENCY_POLICY_FAILED);
                }
                // A successful call without a currency is handled the same way as a failed call.
                if (currencyPolicyResult.getBusinessObject() == null) {
                    if (OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus) {
                        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                        orderGeneral.setCreateTime(LocalDateTime.now());
                        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                                .eq(OrderBizAir::getOrderNo, orderNo));
                        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                                .eq(OrderGeneral::getOrderNo, orderNo));
                    }
                    return ReservationResult.error(ReservationResultEnum.MATCH_CURRENCY_POLICY_FAILED);
                }

                String paymentCurrency = "";
                //计算支付币种，将订单币种的价格换算为支付币种
                JSONObject exchangeRate = new JSONObject();
                try {
                    paymentCurrency = currencyPolicyResult.getBusinessObject();
                    log.info("paymentCurrency={},ProductContext={}", paymentCurrency, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    String orderExchangeRate = orderBizAir.getOrderExchangeRate();
                    exchangeRate = JSON.parseObject(orderExchangeRate);
                    String fromTo = orderBizAir.getOrderCurrency() + "-" + paymentCurrency;
                    BigDecimal rate = null;
                    //先从订单记录的汇率中找
                    if (!ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromTo))) {
                        rate = exchangeRate.getJSONObject(fromTo).getBigDecimal("exChangeRate");
                    } else {
                        CurrencyExchangeRate currencyExchangeRate = currencyConverter.getExchangeRate(orderGeneral.getOrderCurrency(), paymentCurrency).getBusinessObject();
                        log.info("支付币种汇率={},ProductContext={}", JSON.toJSONString(currencyExchangeRate), JSON.toJSONString(ProductContextHolder.getProductContext()));
                        rate = currencyExchangeRate.getExChangeRate();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rate);
                        jsonObject.put("exChangeRateSource", currencyExchangeRate.getExChangeRateSource().name());
                        exchangeRate.put(fromTo, jsonObject);
                        orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                    }

                    // This replaces any pay price computed earlier with one in the policy
                    // currency.
                    BigDecimal multiplyPrice = orderGeneral.getOrderPrice().multiply(rate);
                    BigDecimal payPrice = DealPriceUtil.dealPrice(multiplyPrice, CurrenyCarryEnum.getByCurrey(paymentCurrency));
                    //支付币种
                    //支付费用金额
                    orderGeneral.setPayCurrency(paymentCurrency);
                    log.info("payPrice001===:payPrice{},payCurrency:{}", payPrice, paymentCurrency);
                    orderGeneral.setPayPrice(payPrice);
                } catch (Exception e) {
                    log.error("订单币种:{},支付币种:{} ,汇率计算失败:", orderGeneral.getOrderCurrency(), paymentCurrency, e);
                    return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
                }

                // Rates for payment-USD, payment-EUR, EUR-USD and USD-USD are fetched only when
                // their keys are missing, so each pair is looked up at most once per order. Any
                // failure returns EXCHANGE_RATE_NOT_FOUND before the air and general rows get this
                // final save.
                try {
                    // 支付币种 -> USD
                    String usdCurrency = "USD";
                    String usdToPaymentCurrency = paymentCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToPaymentCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(paymentCurrency, usdCurrency).getBusinessObject();
                        logger.info("支付币种到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(usdToPaymentCurrency, jsonObject);
                    }

                    // 支付币种 -> EUR
                    String eurCurrency = "EUR";
                    String eurToPaymentCurrency = paymentCurrency + "-" + eurCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToPaymentCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(paymentCurrency, eurCurrency).getBusinessObject();
                        logger.info("支付币种到EUR的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(eurToPaymentCurrency, jsonObject);
                    }

                    // EUR ->  USD
                    String eurToUsdCurrency = eurCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToUsdCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(eurCurrency, usdCurrency).getBusinessObject();
                        logger.info("EUR到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(eurToUsdCurrency, jsonObject);
                    }

                    // USD -> USD
                    String usdToUsdCurrency = usdCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToUsdCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(usdCurrency, usdCurrency).getBusinessObject();
                        logger.info("USD到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(usdToUsdCurrency, jsonObject);
                    }

                    // The JSON is written back even when no pair was added.
                    orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                } catch (Exception e) {
                    log.error("支付币种到USD/EUR的汇率计算失败,ProductContext={}", JSON.toJSONString(ProductContextHolder.getProductContext()), e);
                    return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
                }


                // The air row is saved before the general row. Both updates match on order number
                // only.
                iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                        .eq(OrderBizAir::getOrderNo, orderNo));

                iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                        .eq(OrderGeneral::getOrderNo, orderNo));

                return ReservationResult.success();
            } else {
                log.info("calculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={},不需要计算价格的逻辑....", orderNo, generalOrderStatus,
                        JSON.toJSONString(ProductContextHolder.getProductContext()));
                // An out-of-scope status is reported with the same plain error as a failure, so
                // callers cannot tell the two apart.
                return ReservationResult.error();
            }
        } catch (Exception e) {
            log.error("calculateTicketPriceAndAncillaryPrice方法error,订单号={},ProductContext={} ", orderNo,
                    JSON.toJSONString(ProductContextHolder.getProductContext()), e);
            return ReservationResult.error();
        }
    }
}
