package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IExtraOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IInsuranceOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantExtraOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceOrderService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.ExtraOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.quotation.model.context.enums.PolicyType;
import com.pribedor.quotation.model.offer.OfferPricePolicyDetail;
import com.pribedor.quotation.model.offer.OfferResult;
import com.pribedor.quotation.model.offer.OfferSegmentSupplier;
import com.pribedor.quotation.model.response.Offer;
import com.pribedor.quotation.model.response.Price;
import com.pribedor.quotation.model.response.Solution;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Computes the expected USD profit of an order from the latest verified offer and its ancillaries,
 * and raises the order price when that profit falls below the configured floor.
 */
@Slf4j
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    @Autowired
    private IOrderBizAirService iOrderBizAirService;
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
    /**
     * 利润下限
     */
    @Value("${reservation.profitLowestLimit:-40}")
    private String profitLowestLimit;
    /**
     * 利润上调限制
     */
    @Value("${reservation.profitMarkUpLimit:3}")
    private String profitMarkUpLimit;
    @Autowired
    private IExtraOrderService extraOrderService;
    @Autowired
    private IMerchantExtraOrderService merchantExtraOrderService;
    @Autowired
    private IMerchantBaggageOrderService merchantBaggageOrderService;
    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;
    @Autowired
    private IInsuranceOrderService insuranceOrderService;
    @Autowired
    private IMerchantInsuranceOrderService merchantInsuranceOrderService;

    @Autowired
    private ExchangeRateClient exchangeRateClient;

    /**
     * 计算机票预期利润（扩展版本）
     * 包含机票、行李、值机、protection、bundle、extra等所有商品的利润计算
     * 
     * 1. 计算机票利润
     * 2. 计算行李利润
     * 3. 计算值机利润
     * 4. 计算protection、bundle、extra利润
     * 
     */
    @Override
    public ReservationResult<OrderProfitChange> calculateExpectProfit(String orderNo, OfferResult offerResultData, OfferInfo offerInfo) {
        // Returns ReservationResult.error() both when no repricing is needed and when a rate
        // lookup fails. Prices are written back only on the success path, so the in-memory
        // per-ticket values set in the first loop are discarded when the method returns early.
        log.info("calculateExpectProfit,订单号:{},ProductContext:{}", orderNo,JSON.toJSONString(ProductContextHolder.getProductContext()));
        // DisableCircularReferenceDetect writes repeated objects out in full instead of as "$ref"
        // placeholders, so the log shows every value.
        log.info("calculateExpectProfit orderNo:{},offerInfo:{},offerResultData:{}", orderNo, JSON.toJSONString(offerInfo), JSON.toJSONString(offerResultData, SerializerFeature.DisableCircularReferenceDetect));
        OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo, orderNo).one();
        //订单汇率
        String orderExchangeRate = orderBizAir.getOrderExchangeRate();
        // Rates are keyed "FROM-TO", and each entry's "exChangeRate" converts an amount in FROM
        // into TO. Rates added below live only in this parsed object; orderExchangeRate is not
        // rewritten.
        JSONObject exchangeRate = JSON.parseObject(orderExchangeRate);
        log.info("calculateExpectProfit orderNo:{},exchangeRate:{}", orderNo, exchangeRate.toJSONString());
        //最新报价
        List<Solution> solutions = offerResultData.getVerifyRequestModel().getVerifyResponse().getSolutions();
        // If solution ids repeat, the first one wins. The offerInfo solution and offer ids must
        // both be present, because the lookups below are dereferenced without a check.
        Map<String, Solution> solutionMap = solutions.stream()
                .collect(Collectors.toMap(Solution::getSolutionId, Function.identity(), (k1, k2) -> k1));
        Solution solution = solutionMap.get(offerInfo.getSolutionId());
        Map<String, Offer> offerMap = solution.getOffers().stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity(), (k1, k2) -> k1));
        Offer offer = offerMap.get(offerInfo.getOfferId());
        log.info("calculateExpectProfit orderNo:{},offer:{}", orderNo, JSON.toJSONString(offer));
        //乘客价格
        List<Price> prices = offer.getPrices();
        // This map has no merge function, so two prices with the same passenger type throw
        // IllegalStateException.
        Map<String, Price> priceVerifyMap = prices.stream().collect(Collectors.toMap(Price::getPassengerType, Function.identity()));
        //三段式订单机票信息
        List<OrderTicketPrice> orderTicketPrices = iOrderTicketPriceService.lambdaQuery().eq(OrderTicketPrice::getOrderNo, orderNo).list();
        //乘客信息
        List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
        //航段信息
        List<OrderSegment> orderSegmentList = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).list();
        // Passenger ids must be unique here, because a duplicate throws IllegalStateException.
        Map<String, OrderPassenger> passengerIdMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity()));
        //计算机票价格成本
        BigDecimal orderTotalPrice = BigDecimal.ZERO;
        BigDecimal orderTotalTax = BigDecimal.ZERO;

        BigDecimal costTotalPrice = BigDecimal.ZERO;
        BigDecimal costTotalTax = BigDecimal.ZERO;
        for (OrderTicketPrice orderTicketPrice : orderTicketPrices) {
            OrderPassenger orderPassenger = passengerIdMap.get(orderTicketPrice.getPassengerId());
            //结算价
            boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);
            log.info("calculateExpectProfit orderNo:{},ageBetween7And11:{}", orderNo, ageBetween7And11);
            String passengerType;
            if (ageBetween7And11) {
                passengerType = "ADT";
            } else {
                passengerType = orderPassenger.getPassengerType();
            }
            BigDecimal orderPrice = priceVerifyMap.get(passengerType).getGrossPrice();
            BigDecimal orderTax = priceVerifyMap.get(passengerType).getGrossTax();
            //成本价
            BigDecimal costPrice = new BigDecimal("0");
            BigDecimal costTax = new BigDecimal("0");
            // A split itinerary sums the routing of every segment supplier, picked by the
            // passenger's stored type. The non-split branch uses the age-adjusted passengerType.
            if (offerResultData.getSplit()) {//拼接价格
                List<OfferSegmentSupplier> offerSegmentSupplierList = offerResultData.getOfferSegmentSupplierList();
                log.info("calculateExpectProfit 拼接订单计算成本 orderNo:{},offer:{} ", orderNo, JSON.toJSONString(offerSegmentSupplierList));
                for (OfferSegmentSupplier offerSegmentSupplier : offerSegmentSupplierList) {
                    if (orderPassenger.getPassengerType().equals("ADT")) {
                        Double adultPrice = offerSegmentSupplier.getRouting().getAdultPrice();
                        Double adultTax = offerSegmentSupplier.getRouting().getAdultTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(adultPrice));
                        costTax = costTax.add(BigDecimal.valueOf(adultTax));
                    } else if (orderPassenger.getPassengerType().equals("CHD")) {
                        Double childPrice = offerSegmentSupplier.getRouting().getChildPrice();
                        Double childTax = offerSegmentSupplier.getRouting().getChildTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(childPrice));
                        costTax = costTax.add(BigDecimal.valueOf(childTax));
                    } else if (orderPassenger.getPassengerType().equals("INF")) {
                        // Infant values are Integer and unbox into BigDecimal.valueOf(long) with
                        // scale 0. The Double values above go through Double.toString, so 12.3
                        // stays 12.3.
                        Integer infantPrice = offerSegmentSupplier.getRouting().getInfantPrice();
                        Integer infantTax = offerSegmentSupplier.getRouting().getInfantTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(infantPrice));
                        costTax = costTax.add(BigDecimal.valueOf(infantTax));
                    }
                }
            } else {//非拼接订单
                log.info("calculateExpectProfit 非拼接订单计算成本 orderNo:{},offer:{} ", orderNo, JSON.toJSONString(offerResultData.getOfferDetail()));
                switch (passengerType) {
                    case "ADT" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                    }
                    case "CHD" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                    }
                    case "INF" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                    }
                    // Any other type leaves cost at zero.
                    default -> {}
                }
            }
            // A null sale price or tax is left out of the totals. Cost has no null guard.
            if (orderPrice!=null)  orderTotalPrice = orderTotalPrice.add(orderPrice);
            if (orderTax!=null) orderTotalTax = orderTotalTax.add(orderTax);
            costTotalPrice = costTotalPrice.add(costPrice);
            costTotalTax = costTotalTax.add(costTax);
            // Per-ticket values are rounded to 2 places, while the order totals keep the unrounded
            // sums.
            orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(orderPrice, 2));
            orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(orderTax, 2));
            orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(costPrice, 2));
            orderTicketPrice.setCostTax(BigDecimalUtil.customRound(costTax, 2));
        }
        // The order total is gross price plus tax summed over the ticket rows, so it scales with
        // the number of ticket rows, not passengers.
        BigDecimal flightOrderPrice = orderTotalPrice.add(orderTotalTax);

        BigDecimal flightCostPrice = costTotalPrice.add(costTotalTax);
        orderBizAir.setOrderPrice(flightOrderPrice).setCostPrice(flightCostPrice);
        log.info("calculateExpectProfit 重新计算机票价格 orderNo:{},orderPrice:{},costPrice:{}", orderNo, orderBizAir.getOrderPrice().toPlainString(), orderBizAir.getCostPrice());

        String usdCurrency = "USD";
        String eurCurrency = "EUR";
        try {
            String eurToUsdCurrency = eurCurrency + "-" + usdCurrency;
            // EUR-USD and USD-USD are fetched only if the stored rates lack them. Any lookup
            // failure ends the call before anything is saved.
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToUsdCurrency))) {
                CurrencyExchangeRate eur2Usd = exchangeRateClient.getExchangeRate(eurCurrency, usdCurrency);
                logger.info("calculateExpectProfit EUR到USD的汇率: {}ProductContext={}", JSON.toJSONString(eur2Usd));
                exchangeRate.put(eurToUsdCurrency, eur2Usd);
            }

            //USD-USD
            String usdToUsdCurrency = usdCurrency + "-" + usdCurrency;
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToUsdCurrency))) {
                CurrencyExchangeRate usd2Usd = exchangeRateClient.getExchangeRate(usdCurrency, usdCurrency);
                logger.info("calculateExpectProfit USD到USD的汇率: {}ProductContext={}", JSON.toJSONString(usd2Usd));
                exchangeRate.put(usdToUsdCurrency, usd2Usd);
            }
        } catch (Exception e){
            log.error("支付币种到USD/EUR的汇率计算失败,ProductContext={}", JSON.toJSONString(ProductContextHolder.getProductContext()), e);
            return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
        }

        //计算加价、退改服务费
        List<OfferPricePolicyDetail> metaPolicy = offerResultData.getOfferPriceMap().get(PolicyType.META);
        List<OfferPricePolicyDetail> paymentPolicy = offerResultData.getOfferPriceMap().get(PolicyType.PAYMENT);
        // Policies are keyed by passenger type, and the first one wins on duplicates. A missing
        // list becomes an empty map, so every passenger then adds zero.
        Map<String, OfferPricePolicyDetail> metaPolicyMap = Optional.ofNullable(metaPolicy)
                .map(policies -> policies.stream()
                        .collect(Collectors.toMap(
                                OfferPricePolicyDetail::getPassengerType,
                                Function.identity(),
                                (k1, k2) -> k1
                        ))).orElse(new HashMap<>());

        Map<String, OfferPricePolicyDetail> paymentPolicyMap = Optional.ofNullable(paymentPolicy)
                .map(policies -> policies.stream()
                        .collect(Collectors.toMap(
                                OfferPricePolicyDetail::getPassengerType,
                                Function.identity(),
                                (k1, k2) -> k1
                        ))).orElse(new HashMap<>());
        log.info("calculateExpectProfit orderNo:{},metaPolicyMap:{}", orderNo, JSON.toJSONString(metaPolicyMap));
        log.info("calculateExpectProfit orderNo:{},paymentPolicyMap:{}", orderNo, JSON.toJSONString(paymentPolicyMap));

        // 获取加价币种和支付费币种
        String metaPolicyCurrency = metaPolicy.get(0).getCurrency();
        String paymentPolicyCurrency = paymentPolicy.get(0).getCurrency();

        // 1. 提取一个判断年龄并确定passengerType的Function
        Function<OrderPassenger, String> determinePassengerType = passenger ->
                isAgeBetween7And11(passenger.getBirthday(), null, orderSegmentList)
                        ? "ADT"
                        : passenger.getPassengerType();

        // 2. 使用reduce操作计算加价和支付费的总和
        BigDecimal markupMeta = orderPassengers.stream()
                .map(passenger -> Optional.ofNullable(
                                metaPolicyMap.get(determinePassengerType.apply(passenger)))
                        .map(OfferPricePolicyDetail::getAddPrice)
                        .orElse(BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal markupPayment = orderPassengers.stream()
                .map(passenger -> Optional.ofNullable(
                                paymentPolicyMap.get(determinePassengerType.apply(passenger)))
                        .map(OfferPricePolicyDetail::getAddPrice)
                        .orElse(BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);


        // Both keys must exist in the rates, since getBigDecimal is called on them without a null
        // check.
        JSONObject metaPolicyRate = exchangeRate.getJSONObject(metaPolicyCurrency + "-" + usdCurrency);
        JSONObject paymentPolicyRate = exchangeRate.getJSONObject(paymentPolicyCurrency + "-" + usdCurrency);

        //计算总预期利润
        //机票利润
        //search 2 usd rate
        JSONObject search2UsdRateJson = exchangeRate.getJSONObject(orderBizAir.getSearchCurrency() + "-" + usdCurrency);
        search2UsdRateJson.getBigDecimal("exChangeRate");

        //flightOrder 2 usd rate
        JSONObject flightOrder2UsdRateJson = exchangeRate.getJSONObject(orderBizAir.getOrderCurrency() + "-" + usdCurrency);
        BigDecimal flightOrder2UsdRate = flightOrder2UsdRateJson.getBigDecimal("exChangeRate");
        log.info("calculateExpectProfit orderNo:{},flightOrder2UsdRate:{}", orderNo, flightOrder2UsdRate.toPlainString());

        log.info("calculateExpectProfit 计算机票利润 orderNo:{} ,orderPrice:{},flightOrder2UsdRate:{}", orderNo, orderBizAir.getOrderPrice().toPlainString(),flightOrder2UsdRate);
        log.info("calculateExpectProfit 计算机票利润 orderNo:{} ,markupMeta:{},markupMetaRate:{},markupPayment:{},markupPaymentRate:{}", orderNo,markupMeta.toPlainString(),metaPolicyRate.getBigDecimal("exChangeRate").toPlainString(),markupPayment.toPlainString(),paymentPolicyRate.getBigDecimal("exChangeRate").toPlainString());
        // Cost is subtracted without conversion, so it is treated as USD. Example: 1000 EUR at
        // 1.08 gives 1080, minus cost 1000, minus 10 meta markup × 1.08 and 5 payment markup ×
        // 1.08, which leaves 63.80 USD.
        BigDecimal flightProfit = orderBizAir.getOrderPrice().multiply(flightOrder2UsdRate)//机票订单金额
                .subtract(orderBizAir.getCostPrice())//供应商价格
                .subtract(markupMeta.multiply(metaPolicyRate.getBigDecimal("exChangeRate")))//改签加价
                .subtract(markupPayment.multiply(paymentPolicyRate.getBigDecimal("exChangeRate")));//退改服务费

        //行李利润
        BigDecimal baggageOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal baggageOrderSupplier = BigDecimal.ZERO;
        //行李订单
        List<BaggageOrder> baggageOrderList = baggageOrderMapper.selectList(new LambdaQueryWrapper<BaggageOrder>()
                .eq(BaggageOrder::getOrderNo, orderNo).eq(BaggageOrder::getIsAfterSale, 0).eq(BaggageOrder::getLogicalDelete, 0));
        if (CollectionUtils.isNotEmpty(baggageOrderList)) {
            for (BaggageOrder baggageOrder : baggageOrderList) {
                baggageOrderTotalPrice = baggageOrderTotalPrice.add(baggageOrder.getTotalPromotionPrice());//行李订单金额
            }
            // Supplier cost is read only when baggage sales exist. It is summed as USD without
            // conversion.
            List<MerchantBaggageOrder> merchantBaggageOrders = merchantBaggageOrderService.lambdaQuery()
                    .eq(MerchantBaggageOrder::getOrderNo, orderNo)
                    .eq(MerchantBaggageOrder::getLogicalDelete, 0).list();
            baggageOrderSupplier = merchantBaggageOrders.stream()
                    .map(MerchantBaggageOrder::getPurchasePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add); //供应商价格
        }
        BigDecimal baggageOrderProfit = baggageOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(baggageOrderSupplier);

        //值机利润
        BigDecimal csOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal csOrderSupplierPrice = BigDecimal.ZERO;
        List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderService.lambdaQuery()
                .eq(CheckinSeatOrder::getOrderNo, orderNo)
                .eq(CheckinSeatOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(checkinSeatOrderList)) {
            for (CheckinSeatOrder checkinSeatOrder : checkinSeatOrderList) {
                csOrderTotalPrice = csOrderTotalPrice.add(checkinSeatOrder.getTotalSalePrice());//值机订单金额
            }
            List<MerchantCheckinSeatOrder> merchantCheckinSeatOrders = merchantCheckinSeatOrderService.lambdaQuery()
                    .eq(MerchantCheckinSeatOrder::getOrderNo, orderNo)
                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0).list();
            // The merchant sale price serves as the supplier cost for check-in seats.
            csOrderSupplierPrice = merchantCheckinSeatOrders.stream()
                    .map(MerchantCheckinSeatOrder::getSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);//供应商价格
        }
        BigDecimal csOrderProfit = csOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(csOrderSupplierPrice);

        //protection利润
        BigDecimal insuranceOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal insuranceOrderSupplierPrice = BigDecimal.ZERO;
        List<InsuranceOrder> insuranceOrders = insuranceOrderService.lambdaQuery().eq(InsuranceOrder::getOrderNo, orderNo)
                .eq(InsuranceOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(insuranceOrders)) {
            insuranceOrderTotalPrice = insuranceOrders.stream()
                    .map(InsuranceOrder::getTotalSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add); //protection订单金额
            List<MerchantInsuranceOrder> merchantInsuranceOrders = merchantInsuranceOrderService.lambdaQuery()
                    .eq(MerchantInsuranceOrder::getOrderNo, orderNo).eq(MerchantInsuranceOrder::getLogicalDelete, 0).list();
            // Each merchant order converts its purchase price by its own currency's USD rate. A
            // missing rate is fetched and cached here, so later orders in the same currency reuse
            // it.
            for (MerchantInsuranceOrder merchantInsuranceOrder : merchantInsuranceOrders) {
                CurrencyExchangeRate merchantSupplierCurrency = exchangeRate.getObject(merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, CurrencyExchangeRate.class);
                log.info("protection计算预期利润汇率 orderNo:{}, merchantInsuranceOrder.id:{},currency:{},rateJson:{}", orderNo, merchantInsuranceOrder.getId(), merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, JSON.toJSONString(merchantSupplierCurrency));
                if (merchantSupplierCurrency == null){
                    merchantSupplierCurrency = exchangeRateClient.getExchangeRate(merchantInsuranceOrder.getCurrency(), usdCurrency);
                    exchangeRate.put(merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, merchantSupplierCurrency);
                    log.info("protection计算预期利润汇率没有，插入逆向汇率 orderNo:{}, merchantInsuranceOrder.id:{},currency:{},rateJson:{}", orderNo, merchantInsuranceOrder.getId(), merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, JSON.toJSONString(merchantSupplierCurrency));
                }
                BigDecimal merchantSupplierRate = merchantSupplierCurrency.getExChangeRate();
                insuranceOrderSupplierPrice = insuranceOrderSupplierPrice.add(merchantInsuranceOrder.getPurchasePrice().multiply(merchantSupplierRate));
            }
        }
        BigDecimal protectionProfit = insuranceOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(insuranceOrderSupplierPrice);

        //Bundle利润
        BigDecimal bundleOrderTotalPrice = BigDecimal.ZERO;
        // This total is fixed at zero, so bundle always adds nothing.
        BigDecimal bundleProfit = bundleOrderTotalPrice.multiply(flightOrder2UsdRate);

        //Extra利润
        BigDecimal extraOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal extraOrderSupplierPrice = BigDecimal.ZERO;
        List<ExtraOrder> extraOrders = extraOrderService.lambdaQuery().eq(ExtraOrder::getOrderNo, orderNo)
                .eq(ExtraOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(extraOrders)) {
            extraOrderTotalPrice = extraOrders.stream()
                    .map(ExtraOrder::getTotalSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<MerchantExtraOrder> merchantExtraOrders = merchantExtraOrderService.lambdaQuery()
                    .eq(MerchantExtraOrder::getOrderNo, orderNo)
                    .eq(MerchantExtraOrder::getLogicalDelete, 0).list();
            for (MerchantExtraOrder merchantExtraOrder : merchantExtraOrders) {
                // Unlike protection, there is no fallback here: the currency's "-USD" rate must
                // already be present.
                JSONObject merchantSupplierCurrency = exchangeRate.getJSONObject(merchantExtraOrder.getCurrency() + "-" + usdCurrency);
                BigDecimal merchantSupplierRate = merchantSupplierCurrency.getBigDecimal("exChangeRate");
                extraOrderSupplierPrice = extraOrderSupplierPrice.add(merchantExtraOrder.getPurchasePrice().multiply(merchantSupplierRate));
            }
        }

        BigDecimal extraProfit = extraOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(extraOrderSupplierPrice);

        // This USD-to-order-currency rate turns USD amounts back into the order currency. If
        // absent, it is fetched, and any exception from that lookup propagates uncaught.
        CurrencyExchangeRate usd2OrderCurrency = exchangeRate.getObject(usdCurrency + "-" + orderBizAir.getOrderCurrency(), CurrencyExchangeRate.class);
        if (usd2OrderCurrency == null) {
            usd2OrderCurrency = exchangeRateClient.getExchangeRate(usdCurrency, orderBizAir.getOrderCurrency());
            exchangeRate.put(usdCurrency + "-" + orderBizAir.getOrderCurrency(), usd2OrderCurrency);
            log.info("calculateExpectProfit 插入逆向汇率 orderNo:{}, rate: {} ", orderNo, usdCurrency + "-" + orderBizAir.getOrderCurrency());
        }

        //供应商价格与成本价不一致时计算变价
        BigDecimal flightOrderChangePrice = BigDecimal.ZERO;
        BigDecimal flightCostChangePrice = BigDecimal.ZERO;
        List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery()
                .eq(OrderBizAirSupplier::getBizNo, orderBizAir.getBizNo()).list();
        // Null supplier prices are skipped. The sum is compared directly with the USD cost.
        BigDecimal supplierPrice = orderBizAirSuppliers.stream()
                .map(OrderBizAirSupplier::getOrderPrice)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Any difference is recorded as an absolute value. Only a supplier price above cost raises
        // cost and order price. Example: cost 500, suppliers 520, USD-order rate 0.92 gives a cost
        // change of 20 and an order change of 18.40.
        if (supplierPrice.compareTo(orderBizAir.getCostPrice()) != 0) {
            orderBizAir.setCostSupplierDifferenceValue(supplierPrice.subtract(orderBizAir.getCostPrice()).abs());
            if (orderBizAir.getCostPrice().compareTo(supplierPrice) < 0) {
                flightCostChangePrice = supplierPrice.subtract(orderBizAir.getCostPrice());
                BigDecimal usd2Order = usd2OrderCurrency.getExChangeRate();
                flightOrderChangePrice = BigDecimalUtil.customRound(flightCostChangePrice.multiply(usd2Order), 2);
            }
            log.info("calculateExpectProfit 供应变价 orderNo:{},flightCostChangePrice:{},flightOrderChangePrice:{}", orderNo, flightCostChangePrice.toPlainString(), flightOrderChangePrice.toPlainString());
        }
        // Profit drops by the cost increase. A cheaper supplier leaves profit unchanged.
        flightProfit = flightProfit.add(flightCostChangePrice.negate());

        //1. 计算总预期利润
        BigDecimal profit = flightProfit //机票利润
                .add(baggageOrderProfit) //行李利润
                .add(csOrderProfit) //值机利润
                .add(protectionProfit) //protection利润
                .add(bundleProfit) //bundle利润
                .add(extraProfit);//extra利润
        log.info("calculateExpectProfit 计算利润结果 orderNo:{} ,profit:{},flightProfit:{},flightCostChangePrice:{},baggageOrderProfit:{} ,csOrderProfit:{},protectionProfit:{},bundleProfit:{},extraProfit:{}",orderNo,profit.toPlainString(),flightProfit.toPlainString(),flightCostChangePrice.toPlainString(),baggageOrderProfit.toPlainString(),csOrderProfit.toPlainString(),protectionProfit.toPlainString(),bundleProfit.toPlainString(),extraProfit.toPlainString());
        // A profit at or above profitLowestLimit (default -40, in USD) needs no repricing.
        if (profit.compareTo(new BigDecimal(profitLowestLimit)) >= 0) {
            log.info("calculateExpectProfit 无需调价 orderNo:{},当前预期利润为:{}", orderNo, profit.toPlainString());
            return ReservationResult.error();
        }
        //预期利润关注 2.预计上调USD金额
        BigDecimal markupPriceChangeUSD = BigDecimalUtil.customRound(profit.abs().subtract(new BigDecimal(profitLowestLimit).abs()), 2);
        //金额上调限制
        if (markupPriceChangeUSD.compareTo(new BigDecimal(profitMarkUpLimit)) <= 0) {
            log.info("calculateExpectProfit 上调金额小于设定值 无需调价 orderNo:{},当前预期利润为:{},预计上调金额:{}",
                    orderNo, profit.toPlainString(), markupPriceChangeUSD.toPlainString());
            return ReservationResult.error();
        }
        //计算汇率后调价
        BigDecimal markupPriceChangeOrder =
                BigDecimalUtil.customRound(markupPriceChangeUSD.multiply(usd2OrderCurrency.getExChangeRate()), 2);//预计上调本币金额
        // The split is by ticket row count, rounded half-up, so zero rows throws
        // ArithmeticException. Example: 10 / 3 = 3.33, and 3 × 3.33 is 9.99, not 10.
        BigDecimal personPriceChangeUsd = BigDecimalUtil.customRound(markupPriceChangeUSD.divide(new BigDecimal(orderTicketPrices.size()), 2, RoundingMode.HALF_UP), 2);//人均上调-USD
        // Each person's share is converted separately from the total, so n × personPriceChange may
        // not equal markupPriceChangeOrder.
        BigDecimal personPriceChange = BigDecimalUtil.customRound(personPriceChangeUsd.multiply(usd2OrderCurrency.getExChangeRate()), 2);//转换到订单币种-结果
        log.info("calculateExpectProfit 人均调价 orderNo:{} ,{}", orderNo, personPriceChange.toPlainString());
        //4. 乘客价格更新
        orderTicketPrices.forEach(ticketPrice -> {
            ticketPrice.setMarkupPriceChange(personPriceChange)
                    .setMarkupPriceChangeCurrency(ticketPrice.getOrderCurrency());
            // The markup goes onto the rounded base price. Tax stays unchanged.
            ticketPrice.setOrderPrice(ticketPrice.getOrderPrice().add(personPriceChange));
        });
        //5. 保存乘客机票价格
        iOrderTicketPriceService.updateBatchById(orderTicketPrices);
        //6. 保存OrderBizAir
        BigDecimal orderPrice = orderBizAir.getOrderPrice().add(markupPriceChangeOrder).add(flightOrderChangePrice);
        BigDecimal costPrice = orderBizAir.getCostPrice().add(flightCostChangePrice);
        // expectProfit holds only the flight profit after the supplier change and before the
        // markup. Ancillary profit is not included.
        orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency(usdCurrency)
                .setMarkupPriceChange(markupPriceChangeOrder)
                .setMarkupPriceChangeCurrency(orderBizAir.getOrderCurrency())
                .setOrderPrice(orderPrice)
                .setCostPrice(costPrice);
        /*
         * priceSpecialRules 保存markup Price Change结果
         * {"markupPriceChange":[{"addPrice":0,"passengerType":"ADT","currency":"USD"},{},{}]}
         */
        String priceSpecialRulesStr = orderBizAir.getPriceSpecialRules();
        // The stored rules must parse to a JSON object. Any existing markupPriceChange entry is
        // replaced.
        JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
        JSONArray markupPriceChange = new JSONArray();
        // All three types get the same per-person amount, whether or not the order has such
        // passengers.
        JSONObject adtMarkupPriceChange = new JSONObject();
        JSONObject chdMarkupPriceChange = new JSONObject();
        JSONObject infMarkupPriceChange = new JSONObject();
        markupPriceChange.add(adtMarkupPriceChange);
        markupPriceChange.add(chdMarkupPriceChange);
        markupPriceChange.add(infMarkupPriceChange);
        adtMarkupPriceChange.put("addPrice", personPriceChange);
        adtMarkupPriceChange.put("passengerType", "ADT");
        adtMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        chdMarkupPriceChange.put("addPrice", personPriceChange);
        chdMarkupPriceChange.put("passengerType", "CHD");
        chdMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        infMarkupPriceChange.put("addPrice", personPriceChange);
        infMarkupPriceChange.put("passengerType", "INF");
        infMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        priceSpecialRules.put("markupPriceChange", markupPriceChange);
        orderBizAir.setPriceSpecialRules(priceSpecialRules.toJSONString());
        // Ticket prices were saved before this update, as separate calls.
        iOrderBizAirService.updateById(orderBizAir);


        OrderProfitChange orderProfitChange = new OrderProfitChange();
        orderProfitChange.setMarkupPriceChangeCurrency(orderBizAir.getOrderCurrency())
                .setMarkupPriceChange(markupPriceChangeOrder)
                .setMarkupPriceChangePerson(personPriceChange);
        log.info("calculateExpectProfit 计算汇率后调价结果 orderNo:{}, markupPriceChangeUSD:{},markupPriceChangeOrder:{},personPriceChangeUsd:{},personPriceChange:{},orderCurrency:{}", orderNo, markupPriceChangeUSD.toPlainString(), markupPriceChangeOrder.toPlainString(), personPriceChangeUsd.toPlainString(), personPriceChange.toPlainString(), orderBizAir.getOrderCurrency());

        return ReservationResult.success(orderProfitChange);
    }


}
