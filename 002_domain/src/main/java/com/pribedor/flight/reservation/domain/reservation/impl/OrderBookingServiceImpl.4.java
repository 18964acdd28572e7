package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.Environment;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.google.gson.Gson;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.quotation.model.context.enums.PolicyType;
import com.pribedor.quotation.model.offer.OfferPricePolicyDetail;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    /**
     * This logger is used only for the final error, while log above handles the info and profit
     * messages.
     */
    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());


    /**
     * With check=false, startup does not require a provider, so a missing provider only fails when
     * the converter is called.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CurrencyConverter currencyConverter;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    /**
     * Builds and saves the air order row for one booking, and also writes back onto its inputs:
     * orderGeneral gets the rounded order price and is updated after the save, and reservationInfo
     * gets the completed exchange-rate JSON. Any exception is logged and rethrown.
     */
    private OrderBizAir saveOrderBizAir(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,
                                           String odHash, PlatformContext platformContext, OrderGeneral orderGeneral) {
        try {
            Journey journey = reservationInfo.getJourney();
            List<Flight> flights = journey.getFlights();
            // An empty flight list throws here. The per-passenger prices and all currencies come
            // from the first flight only.
            Flight flight = flights.get(0);
            List<Passenger> passengers = reservationInfo.getPassengers();
            // Age types with no passengers are absent from the map, hence getOrDefault below.
            Map<Long, Long> countByAgeType = passengers.stream().collect(Collectors.groupingBy(Passenger::getAgeType, Collectors.counting()));

            BigDecimal costPrice = new BigDecimal(0);
            BigDecimal orderPrice = new BigDecimal(0);
            BigDecimal payPrice = new BigDecimal(0);

            // age types: 0 = adult, 1 = child, 2 = infant
            Long adultCount = countByAgeType.getOrDefault(0L, 0L);
            Long childCount = countByAgeType.getOrDefault(1L, 0L);
            Long infantCount = countByAgeType.getOrDefault(2L, 0L);

            PriceBoxInfo adultPriceInfo = flights.get(0).getAdultPriceInfo();
            BigDecimal adultPriceInfoCostPrice = processPriceInfo(adultPriceInfo, "cost");
            BigDecimal adultPriceInfoSalePrice = processPriceInfo(adultPriceInfo, "sale");
            BigDecimal adultPriceInfoPromotionPrice = processPriceInfo(adultPriceInfo, null);

            PriceBoxInfo childPriceInfo = flights.get(0).getChildPriceInfo();
            BigDecimal childPriceInfoCostPrice = processPriceInfo(childPriceInfo, "cost");
            BigDecimal childPriceInfoSalePrice = processPriceInfo(childPriceInfo, "sale");
            BigDecimal childPriceInfoPromotionPrice = processPriceInfo(childPriceInfo, null);

            PriceBoxInfo infantPriceInfo = flights.get(0).getInfantPriceInfo();
            BigDecimal infantPriceInfoCostPrice = processPriceInfo(infantPriceInfo, "cost");
            BigDecimal infantPriceInfoSalePrice = processPriceInfo(infantPriceInfo, "sale");
            BigDecimal infantPriceInfoPromotionPrice = processPriceInfo(infantPriceInfo, null);

            // children aged 7 to 11 are priced as adults
            int age7To11Count = countAgeBetween7And11(passengers,reservationInfo.getJourney().getFlights(),null,null);
            log.info("saveOrderBizAir age7To11Count:{},traceId:{}",age7To11Count, ProductContextHolder.getProductContext().getTraceId());
            // Moves children into the adult count, so the totals and markups below use adult
            // prices for them. Example: 2 adults and 1 nine-year-old become adultCount 3 and
            // childCount 0.
            if(age7To11Count>0){
                adultCount+=age7To11Count;
                childCount-=age7To11Count;
            }


            // Example: adult cost 100, child 80 and infant 10, with 2 adults, 1 child and 1
            // infant, give 200 + 80 + 10 = 290.
            costPrice = costPrice.add(adultPriceInfoCostPrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoCostPrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoCostPrice.multiply(new BigDecimal(infantCount)));
            orderPrice = orderPrice.add(adultPriceInfoSalePrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoSalePrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoSalePrice.multiply(new BigDecimal(infantCount)));
            payPrice = payPrice.add(adultPriceInfoPromotionPrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoPromotionPrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoPromotionPrice.multiply(new BigDecimal(infantCount)));

            OrderBizAir orderBizAir = new OrderBizAir();
            orderBizAir.setBizNo(bizOrderNumber);
            orderBizAir.setOrderNo(orderNumber);
            orderBizAir.setSpliceAirport(reservationInfo.getSpliceAirport()).setSpliceType(reservationInfo.getSpliceType());
            orderBizAir.setVerifyRefTraceId(reservationInfo.getVerifyRefTraceId());
            BigDecimal verifyPriceChangeAmount = reservationInfo.getVerifyPriceChangeAmount();
            // Null or zero leaves the field unset rather than storing a zero.
            if(verifyPriceChangeAmount !=null && verifyPriceChangeAmount.compareTo(BigDecimal.ZERO) != 0){
                orderBizAir.setVerifyPriceChangeAmount(verifyPriceChangeAmount);
            }


            orderBizAir.setBrand(platformContext.getBrand());
            // Built as brand_meta_market. A null part appears as the text "null".
            String cid = platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket();
            orderBizAir.setCid(cid);

            orderBizAir.setMeta(platformContext.getMeta());
            orderBizAir.setMarket(platformContext.getMarket());
            // Maps the general order's status code to the product order code.
            OrderStatusEnum orderBizAirStatusEnum = OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus());
            String orderStatusEnumCode = orderBizAirStatusEnum.getProductOrderCode();
            orderBizAir.setOrderStatus(orderStatusEnumCode);
            // Rounded to 2 places. The same rounded order price is copied onto orderGeneral.
            orderBizAir.setCostPrice(BigDecimalUtil.customRound(costPrice,2));
            orderBizAir.setCostCurrency(flight.getAdultPriceInfo().getCostCurrency());
            orderBizAir.setOrderPrice(BigDecimalUtil.customRound(orderPrice,2));
            orderGeneral.setOrderPrice(BigDecimalUtil.customRound(orderPrice,2));
            orderBizAir.setOrderCurrency(flight.getAdultPriceInfo().getOrderCurrency());
            orderBizAir.setPayPrice(BigDecimalUtil.customRound(payPrice,2));
            orderBizAir.setPayCurrency(flight.getAdultPriceInfo().getPromotionCurrency());
            orderBizAir.setSearchCurrency(flight.getCurrency());
            orderBizAir.setVerifyCurrency(flight.getVerifyCurrency());
            ProductContext productContext = ProductContextHolder.getProductContext();

            Environment environment = productContext.getEnvironment();
            orderBizAir.setOrderClientInfo(JSON.toJSONString(environment));
            orderBizAir.setLanguage(productContext.getPlatformContext().getLang().toLowerCase());
            String userAgent = environment.getUserAgent();
            if(StringUtils.isNotBlank(userAgent)){
                // A blank agent, or one containing Windows or Macintosh, counts as PC. Any other
                // agent counts as Mobile.
                if(userAgent.contains("Windows")||userAgent.contains("Macintosh")){
                    orderBizAir.setDeviceType("PC");
                }else{
                    orderBizAir.setDeviceType("Mobile");
                }
            }else{
                orderBizAir.setDeviceType("PC");
            }
            // Order time is now, while the create time is taken from orderGeneral further down.
            orderBizAir.setOrderTime(LocalDateTime.now());
            orderBizAir.setOrderSource("\u539f\u5355");
            // make sure the order exchange rates hold both USD-to-order and order-to-USD
            String orderExchangeRateStr = reservationInfo.getOrderExchangeRate();
            JSONObject orderExchangeRateJson;
            // Existing rates are kept and only missing directions are fetched. Example: order
            // currency EUR needs keys "USD-EUR" and "EUR-USD".
            if (!StringUtils.isBlank(orderExchangeRateStr)) {
                orderExchangeRateJson = JSON.parseObject(orderExchangeRateStr);
                JSONObject usdRate = orderExchangeRateJson.getJSONObject("USD-" + orderBizAir.getOrderCurrency());
                if (usdRate == null) {
                    InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", orderBizAir.getOrderCurrency());
                    CurrencyExchangeRate usdToSearch = exchangeRate.getBusinessObject();
                    orderExchangeRateJson.put("USD-" + orderBizAir.getOrderCurrency(), usdToSearch);
                }
                JSONObject order2UsdRate = orderExchangeRateJson.getJSONObject(orderBizAir.getOrderCurrency() + "-USD");
                if (order2UsdRate == null) {
                    InfraResult<CurrencyExchangeRate> exchangeRates = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                    CurrencyExchangeRate order2Usd = exchangeRates.getBusinessObject();
                    orderExchangeRateJson.put(orderBizAir.getOrderCurrency() + "-USD", order2Usd);
                }
                // Written back so the caller and the stored row see the same rates.
                reservationInfo.setOrderExchangeRate(orderExchangeRateJson.toJSONString());
            } else {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", orderBizAir.getOrderCurrency());
                CurrencyExchangeRate usdToSearch = exchangeRate.getBusinessObject();

                orderExchangeRateJson = new JSONObject();
                orderExchangeRateJson.put("USD-" + orderBizAir.getOrderCurrency(), usdToSearch);

                InfraResult<CurrencyExchangeRate> exchangeRates = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                CurrencyExchangeRate order2Usd = exchangeRates.getBusinessObject();
                orderExchangeRateJson.put(orderBizAir.getOrderCurrency() + "-USD", order2Usd);
                reservationInfo.setOrderExchangeRate(orderExchangeRateJson.toJSONString());
            }

            orderBizAir.setOrderExchangeRate(reservationInfo.getOrderExchangeRate());


            String supplier = "";
            Boolean split = reservationInfo.getSplit();
            for (Flight flight1 : flights) {
                List<Segment> segments = flight1.getSegments();
                // split bookings keep only the supplier prefix before "_"
                if (split) {
                    // Example: "X_Y" becomes "X". Duplicates are removed before joining with
                    // commas.
                    supplier = String.join(",", segments.stream().map(s -> s.getSupplier().split("_")[0]).distinct().collect(Collectors.toList()));
                } else {
                    supplier = String.join(",", segments.stream().map(Segment::getSupplier).distinct().collect(Collectors.toList()));
                }
            }
            orderBizAir.setSupplier(supplier);
            orderBizAir.setParentOrderNo(orderBizAir.getBizNo());

            // Rule details from all flights are merged, so a key repeated on a later flight
            // overwrites the earlier value. dynamicAdjustPriceInfo ends up holding the last
            // flight's policy.
            Map<String, String> map = new HashMap<>();
            for (Flight flight1 : flights) {
                map.putAll(flight1.getAdultPriceInfo().getRuleDetails() == null ? new HashMap<>() : flight1.getAdultPriceInfo().getRuleDetails());
                map.put("dynamicAdjustPriceInfo", JSON.toJSONString(flight1.getAdultPriceInfo().getDiscountMarkupPolicyInfo()));
            }
            orderBizAir.setPriceSpecialRules(new Gson().toJson(map));
            // expected profit = order price in USD - cost price - meta markup - payment markup
            try {
                CurrencyExchangeRate order2UsdRate = orderExchangeRateJson.getObject(orderBizAir.getOrderCurrency() + "-USD", CurrencyExchangeRate.class);
                String metas = map.get("META");
                String payments = map.get("PAYMENT");
                // When the rule key is absent, the parsed array is null and the isNotEmpty check
                // skips it, so that markup stays zero.
                JSONArray meta = JSON.parseArray(metas);
                JSONArray payment = JSON.parseArray(payments);

                Map<String, OfferPricePolicyDetail> metaPassengerTypeMap = new HashMap<>();
                Map<String, OfferPricePolicyDetail> payPassengerTypeMap = new HashMap<>();
                if (CollectionUtils.isNotEmpty(meta)) {
                    for (int i = 0; i < meta.size(); i++) {
                        OfferPricePolicyDetail metaObject = meta.getObject(i, OfferPricePolicyDetail.class);
                        String passengerType = metaObject.getPassengerType();
                        // If a passenger type repeats, the later entry wins.
                        metaPassengerTypeMap.put(passengerType, metaObject);
                    }
                }

                if (CollectionUtils.isNotEmpty(payment)) {
                    for (int i = 0; i < payment.size(); i++) {
                        OfferPricePolicyDetail metaObject = payment.getObject(i, OfferPricePolicyDetail.class);
                        String passengerType = metaObject.getPassengerType();
                        payPassengerTypeMap.put(passengerType, metaObject);
                    }
                }
                BigDecimal markupMeta = BigDecimal.ZERO;
                BigDecimal markupPayment = BigDecimal.ZERO;
                // Copies are needed because the lambdas below require effectively final values,
                // and adultCount may have been reassigned when children were priced as adults.
                long finalAdultCount = adultCount;
                long finalChildCount = childCount;
                long finalInfantCount = infantCount;
                // Each markup is addPrice times the passenger count of that type, and a type
                // without a policy adds zero. Example: ADT addPrice 5 with 3 adults gives 15.
                markupMeta = markupMeta.add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) metaPassengerTypeMap.get("ADT"))
                        .map(m -> m.getAddPrice().multiply(new BigDecimal(finalAdultCount))).orElse(BigDecimal.ZERO))
                        .add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) metaPassengerTypeMap.get("CHD"))
                                .map(m -> m.getAddPrice().multiply(new BigDecimal(finalChildCount))).orElse(BigDecimal.ZERO))
                        .add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) metaPassengerTypeMap.get("INF"))
                                .map(p -> p.getAddPrice().multiply(new BigDecimal(finalInfantCount))).orElse(BigDecimal.ZERO));

                markupPayment = markupPayment.add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) payPassengerTypeMap.get("ADT"))
                        .map(m -> m.getAddPrice().multiply(new BigDecimal(finalAdultCount))).orElse(BigDecimal.ZERO))
                        .add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) payPassengerTypeMap.get("CHD"))
                                .map(m -> m.getAddPrice().multiply(new BigDecimal(finalChildCount))).orElse(BigDecimal.ZERO))
                        .add((BigDecimal) Optional.ofNullable((OfferPricePolicyDetail) payPassengerTypeMap.get("INF"))
                                .map(p -> p.getAddPrice().multiply(new BigDecimal(finalInfantCount))).orElse(BigDecimal.ZERO));


                // Example: order price 300 with a rate of 1.1 gives 330. With cost 290, meta
                // markup 15 and payment markup 3, the profit is 22, stored as USD.
                BigDecimal flightProfit = orderBizAir.getOrderPrice()
                        .multiply(order2UsdRate.getExChangeRate())
                        .subtract(orderBizAir.getCostPrice()).subtract(markupMeta).subtract(markupPayment);
                orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency("USD");
                log.info("init \u8ba1\u7b97\u9884\u671f\u5229\u6da6 orderNo:{},profit:{}", orderNumber, flightProfit.toPlainString());
            } catch (Exception e) {
                log.error("init biz_air \u8ba1\u7b97\u9884\u671f\u5229\u6da6error orderNo:{}", orderNumber, e);
            }
            orderBizAir.setCreateTime(orderGeneral.getInitiateCreateTime());
            orderBizAir.setUpdateTime(LocalDateTime.now());
            orderBizAir.setOfferType(reservationInfo.getOfferType());
            orderBizAir.setGroupCode(reservationInfo.getGroupCode());
            orderBizAir.setCreateUserId("");
            orderBizAir.setUpdateUserId("");
            // The issue deadline is fixed at 24 hours after this call.
            orderBizAir.setIssueDeadline(LocalDateTime.now().plusHours(24L));

            Map<String, BigDecimal> orderDetailRate = new HashMap<>();
            // A USD currency gets rate 1 without calling the converter. Keys are SearchToUSDRate,
            // OrderTotal, Flight, FlightPriceChange and UsdToCny.
            if (! "USD".equals(orderBizAir.getSearchCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate(orderBizAir.getSearchCurrency(), "USD");
                CurrencyExchangeRate searchToVerify = exchangeRate.getBusinessObject();
                BigDecimal searchToVerifyRate = searchToVerify.getExChangeRate();
                orderDetailRate.put("SearchToUSDRate", searchToVerifyRate);
            }else {
                orderDetailRate.put("SearchToUSDRate", new BigDecimal(1));
            }
            if (! "USD".equals(orderBizAir.getOrderCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                CurrencyExchangeRate orderToUSD = exchangeRate.getBusinessObject();
                BigDecimal orderToUSDRate = orderToUSD.getExChangeRate();
                orderDetailRate.put("OrderTotal", orderToUSDRate);
            }else {
                orderDetailRate.put("OrderTotal", new BigDecimal(1));
            }
            // flight rates convert the cost currency into the verify currency
            if (! "USD".equals(orderBizAir.getCostCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate  = currencyConverter.getExchangeRate(orderBizAir.getCostCurrency(), orderBizAir.getVerifyCurrency());
                CurrencyExchangeRate costToVerify = exchangeRate.getBusinessObject();
                BigDecimal costToVerifyExChangeRate = costToVerify.getExChangeRate();
                orderDetailRate.put("Flight", costToVerifyExChangeRate);
                orderDetailRate.put("FlightPriceChange", costToVerifyExChangeRate);
            }else {
                orderDetailRate.put("Flight", new BigDecimal(1));
                orderDetailRate.put("FlightPriceChange", new BigDecimal(1));
            }
            // Always fetched, whatever the booking's currencies are.
            InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", "CNY");
            CurrencyExchangeRate usdToCny = exchangeRate.getBusinessObject();
            BigDecimal usdToCnyExChangeRate = usdToCny.getExChangeRate();
            orderDetailRate.put("UsdToCny", usdToCnyExChangeRate);

            orderBizAir.setOrderDetailRate(JSON.toJSONString(orderDetailRate));

            Integer segmentCount = processSegmentCount(reservationInfo);

            orderBizAir.setSegmentCount(segmentCount);

            Map<String, String> ruleDetails = adultPriceInfo.getRuleDetails();
            String flightAutoAdjustPrices = ruleDetails.get(PolicyType.FlightAutoAdjustPrice.name());
            log.info("\u81ea\u52a8\u8c03\u4ef7 orderNo:{},policy:{}", orderNumber, flightAutoAdjustPrices);
            // The literal "null" counts as no policy, because serialising a null value produces
            // that text.
            if (StringUtils.isNotBlank(flightAutoAdjustPrices) && !StringUtils.equals("null", flightAutoAdjustPrices)) {
                List<OfferPricePolicyDetail> offerPricePolicyDetails = JSON.parseArray(flightAutoAdjustPrices, OfferPricePolicyDetail.class);
                if (CollectionUtils.isNotEmpty(offerPricePolicyDetails)) {
                    Map<String, OfferPricePolicyDetail> policyDetailMap = offerPricePolicyDetails.stream()
                            .collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, policy -> policy));
                    if (policyDetailMap != null) {
                        // Only the ADT addPrice is summed, once per order, not multiplied by
                        // passenger count.
                        BigDecimal autoPrice = Stream.of("ADT").map(key -> Optional.ofNullable(policyDetailMap.get(key))
                                        .map(OfferPricePolicyDetail::getAddPrice)
                                        .orElse(BigDecimal.ZERO))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        orderBizAir.setAutoPriceFee(autoPrice).setAutoPriceCurrency(policyDetailMap.get("ADT").getCurrency());
                    }
                }
            }
            orderBizAir.setBeOdHash(odHash);
            // Keeps a snapshot of all three price boxes as JSON alongside the totals.
            JSONObject costPriceInfo = new JSONObject();
            costPriceInfo.put("adultPriceInfo",adultPriceInfo);
            costPriceInfo.put("childPriceInfo",childPriceInfo);
            costPriceInfo.put("infantPriceInfo",infantPriceInfo);
            orderBizAir.setCostPriceInfo(costPriceInfo.toJSONString());
            String metaClickId = platformContext.getClickId();
            orderBizAir.setMetaClickId(metaClickId);
            boolean isVerify = reservationInfo.isVerify();
            // 1 = split booking, 0 = not split
            orderBizAir.setSplicingTag(split?1:0);
            // Stored as 1 for verified and 0 otherwise.
            orderBizAir.setIsVerify(isVerify?1:0);
            orderBizAir.setCSplitType(reservationInfo.getCSplitType());
            orderBizAir.setBSplitType(reservationInfo.getBSplitType());
            // The air order is saved before orderGeneral is updated with the new order price.
            iOrderBizAirService.save(orderBizAir);
            iOrderGeneralService.updateById(orderGeneral);

            return orderBizAir;
        } catch (Exception e) {
            logger.error("initiate-----OrderBizAir save error:", e);
            // This compiles without a throws clause because the try body throws only unchecked
            // exceptions, so the rethrow keeps that type.
            throw e;
        }
    }

}
