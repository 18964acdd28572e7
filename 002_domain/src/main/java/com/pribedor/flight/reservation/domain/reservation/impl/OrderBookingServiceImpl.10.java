package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderMapper;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.ServiceOrder;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
    /**
     * log for common
     */
    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    @DubboReference(check = false, version = "1.0.0")
    private CurrencyConverter currencyConverter;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private IOrderContactService iOrderContactService;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderPassengerService iOrderPassengerService;

    @Autowired
    private BaggageOrderMapper baggageOrderMapper;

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
    private ServiceOrderMapper serviceOrderMapper;

    @Autowired
    private IOrderAdService iOrderAdService;


    /**
     * Pay price, pay currency and the order's stored rates are updated in one transaction. Returns
     * ORDER_NOT_FOUND only when no OrderGeneral row matches orderNo. Otherwise it returns success,
     * even if the USD/EUR rate step below failed, because that failure is logged and swallowed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ReservationResult updateOrderGeneral(UpdateOrderBizReq req) {
        String orderNo = req.getOrderNo();
        BigDecimal payPrice = req.getPayPrice();
        String payCurrency = req.getPayCurrency();
        //查询订单general
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                .eq(OrderGeneral::getOrderNo, orderNo));
        if (orderGeneral == null) {
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND);
        }
        // The request price goes through DealPriceUtil with the carry setting for payCurrency, so
        // the stored pay price can differ from req.getPayPrice().
        BigDecimal payPriceResult = DealPriceUtil.dealPrice(payPrice, CurrenyCarryEnum.getByCurrey(payCurrency));
        //设置支付价格和支付币种
        orderGeneral.setPayPrice(payPriceResult);
        orderGeneral.setPayCurrency(payCurrency);
        log.info("payPrice003===payPriceResult:{},payCurrency:{}", payPriceResult, payCurrency);
        //更新订单general
        iOrderGeneralService.update(orderGeneral, new LambdaUpdateWrapper<OrderGeneral>()
                .eq(OrderGeneral::getId, orderGeneral.getId()));

        //补充支付币种到USD和EUR的汇率
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>()
                .eq(OrderBizAir::getOrderNo, orderNo));
        // This step has its own catch. A missing OrderBizAir row, unparsable rate text or a
        // converter failure is only logged. The OrderGeneral update above still commits, since
        // nothing is rethrown to trigger rollbackFor.
        try {
            JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
            //支付币种到USD
            String targetCurrency = "USD";
            // Rate keys have the form "<from>-<to>", e.g. payCurrency GBP gives "GBP-USD". Each
            // value holds exChangeRate and exChangeRateSource.
            String fromTo = payCurrency + "-" + targetCurrency;
            // The converter is called only when the pair is absent, so a rate already stored for
            // the order is kept rather than refreshed.
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromTo))) {
                //支付币种到USD的汇率
                CurrencyExchangeRate rate = currencyConverter.getExchangeRate(payCurrency, targetCurrency).getBusinessObject();
                logger.info("支付币种到USD的汇率: {}", JSON.toJSONString(rate));
                JSONObject jsonObject = new JSONObject();
                //汇率
                jsonObject.put("exChangeRate", rate.getExChangeRate());
                //汇率来源
                jsonObject.put("exChangeRateSource", rate.getExChangeRateSource().name());
                exchangeRate.put(fromTo, jsonObject);
            }
            String payToEur = payCurrency + "-" + "EUR";
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(payToEur))) {
                //支付币种到EUR的汇率
                CurrencyExchangeRate rate = currencyConverter.getExchangeRate(payCurrency, "EUR").getBusinessObject();
                logger.info("支付币种到EUR的汇率: {}", JSON.toJSONString(rate));
                JSONObject jsonObject = new JSONObject();
                //汇率
                jsonObject.put("exChangeRate", rate.getExChangeRate());
                //汇率来源
                jsonObject.put("exChangeRateSource", rate.getExChangeRateSource().name());
                exchangeRate.put(payToEur, jsonObject);
            }
            // The JSON is written back only after both pairs are handled. An exception in the EUR
            // lookup therefore discards the USD entry fetched just before it.
            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
            // The update matches on orderNo, not id, so every OrderBizAir row with this orderNo
            // gets the same rate text.
            iOrderBizAirService.update(orderBizAir, new LambdaUpdateWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
        } catch (Exception e) {
            logger.error("支付币种到USD和EUR的汇率计算失败", e);
        }

        //请求带有汇率时，写入订单币种到支付币种的汇率
        if (!ObjectUtils.isEmpty(req.getRate())) {
            //解析订单业务航空订单
            logger.info("orderBizAir.getOrderExchangeRate(1) is {}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));

            // The rate text is parsed again from orderBizAir. It already holds the USD/EUR entries
            // if the step above succeeded, so this second update keeps them.
            JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
            //订单币种到支付币种的汇率
            JSONObject jsonObject = new JSONObject();
            //汇率
            jsonObject.put("exChangeRate", req.getRate());

            // The key runs from order currency to pay currency, e.g. "EUR-GBP". Unlike the USD/EUR
            // pairs, it is always overwritten with the request's rate, and it carries no
            // exChangeRateSource.
            String fromTo = orderBizAir.getOrderCurrency() + "-" + req.getPayCurrency();
            exchangeRate.put(fromTo, jsonObject);

            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
            //序列化orderExchangeRate
            logger.info("orderBizAir.getOrderExchangeRate(2) is {}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));
            iOrderBizAirService.update(orderBizAir, new LambdaUpdateWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
        }
        return ReservationResult.success();
    }

    /**
     * Builds the data for a risk check of one purchase. type selects the purchase kind: 1 air, 2
     * baggage, 3 check-in seat, 4 service, 5 insurance. Any exception, including a missing record,
     * is logged and turned into a null return, so callers must handle null.
     */
    @Override
    public RiskifiedResp collectRiskData(String orderNo, String bizOrderNo, Integer type) {
        try {
            // 1、验证参数
            if (StringUtils.isBlank(orderNo)) {
                throw new IllegalArgumentException("orderNo is empty");
            }
            if (type == null) {
                throw new IllegalArgumentException("type is empty");
            }
            // Only type 6 may come without bizOrderNo.
            if (!type.equals(6) && StringUtils.isBlank(bizOrderNo)) {
                throw new IllegalArgumentException("bizOrderNo is empty");
            }

            //如果orderNo 前缀为AD 需要如此处理
            if (orderNo.startsWith("AD")) {
                logger.info("orderNo is AD, orderNo is:{}", orderNo);
                //查询广告订单
                OrderAd orderAd = iOrderAdService.getOne(new LambdaQueryWrapper<OrderAd>()
                        .eq(OrderAd::getAdOrderNo, orderNo));
                //广告填充riskifiedResp
                RiskifiedResp riskifiedResp = new RiskifiedResp();
                riskifiedResp.setOrderNo(orderNo);
                riskifiedResp.setFirstName(orderAd.getFirstName());
                riskifiedResp.setLastName(orderAd.getLastName());
                riskifiedResp.setEmail(orderAd.getEmail());
                riskifiedResp.setAddress("");
                riskifiedResp.setCreateTime(orderAd.getCreateTime());
                riskifiedResp.setUpdateTime(orderAd.getUpdateTime());
                riskifiedResp.setPayCurrency(orderAd.getCurrency());
                riskifiedResp.setPayPrice(orderAd.getPrice());
                riskifiedResp.setQuantity(1);
                riskifiedResp.setMobile(orderAd.getPhone());
                riskifiedResp.setAreaCode(orderAd.getAreaCode());
                riskifiedResp.setCountryCode(orderAd.getNationality());
                return riskifiedResp;
            }
            // 2、查询general和联系人
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                    .eq(OrderGeneral::getOrderNo, orderNo));
            // This path reads email, address and phone from the order contact. The AD path reads
            // them from OrderAd.
            OrderContact orderContact = iOrderContactService.getOne(new LambdaQueryWrapper<OrderContact>()
                    .eq(OrderContact::getOrderNo, orderNo));

            // 3、填充riskifiedResp
            RiskifiedResp riskifiedResp = new RiskifiedResp();

            //填充订单号 bizOrder
            riskifiedResp.setOrderNo(bizOrderNo);
            riskifiedResp.setEmail(orderContact.getEmail());
            riskifiedResp.setAddress(orderContact.getAddress());
            riskifiedResp.setMobile(orderContact.getMobile());
            riskifiedResp.setAreaCode(orderContact.getAreaCode());
            // These defaults never reach the response. Every case overwrites them, and any other
            // type throws.
            LocalDateTime createTime = LocalDateTime.now();
            LocalDateTime updateTime = LocalDateTime.now();
            String payCurrency = "";
            BigDecimal payPrice = BigDecimal.ZERO;
            List<OrderPassenger> orderPassengerList = new ArrayList<>();
            switch (type) {
                // Air counts every passenger of the whole order. Its price and currency come from
                // OrderGeneral, not from the OrderBizAir row found by bizOrderNo.
                case 1:
                    //查询订单业务航空订单
                    OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizOrderNo));
                    orderPassengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>()
                            .eq(OrderPassenger::getOrderNo, orderNo));
                    createTime = orderBizAir.getCreateTime();
                    updateTime = orderBizAir.getUpdateTime();
                    payCurrency = orderGeneral.getPayCurrency();
                    payPrice = orderGeneral.getPayPrice();
                    break;
                case 2:
                    //查询行李订单
                    BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new LambdaQueryWrapper<BaggageOrder>()
                            .eq(BaggageOrder::getBaggageOrderNo, bizOrderNo));
                    createTime = baggageOrder.getCreateTime();
                    updateTime = baggageOrder.getUpdateTime();
                    payCurrency = baggageOrder.getCurrency();
                    // Baggage reports the promotion total. Seat, service and insurance report the
                    // sale total.
                    payPrice = baggageOrder.getTotalPromotionPrice();
                    List<BaggageOrderItem> baggageOrderItems = baggageOrderItemMapper.selectList(new LambdaQueryWrapper<BaggageOrderItem>()
                            .eq(BaggageOrderItem::getBaggageOrderNo, bizOrderNo));
                    // One passenger lookup per item, so a passenger with two baggage items is
                    // added twice. Quantity then counts items, not distinct people.
                    for (BaggageOrderItem baggageOrderItem : baggageOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(baggageOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 3:
                    //查询值机订单
                    CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<CheckinSeatOrder>()
                            .eq(CheckinSeatOrder::getCheckinSeatOrderNo, bizOrderNo));
                    createTime = checkinSeatOrder.getCreateTime();
                    updateTime = checkinSeatOrder.getUpdateTime();
                    payCurrency = checkinSeatOrder.getCurrency();
                    payPrice = checkinSeatOrder.getTotalSalePrice();
                    List<CheckinSeatOrderItem> checkinSeatOrderItems = checkinSeatOrderItemMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrderItem>()
                            .eq(CheckinSeatOrderItem::getCheckinSeatOrderNo, bizOrderNo));
                    for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(checkinSeatOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 4:
                    //查询服务订单
                    ServiceOrder serviceOrder = serviceOrderMapper.selectOne(new LambdaQueryWrapper<ServiceOrder>()
                            .eq(ServiceOrder::getServiceOrderNo, bizOrderNo));
                    createTime = serviceOrder.getCreateTime();
                    updateTime = serviceOrder.getUpdateTime();
                    payCurrency = serviceOrder.getCurrency();
                    payPrice = serviceOrder.getTotalSalePrice();
                    List<ServiceOrderItem> serviceOrderItems = serviceOrderItemMapper.selectList(new LambdaQueryWrapper<ServiceOrderItem>()
                            .eq(ServiceOrderItem::getServiceOrderNo, bizOrderNo));
                    for (ServiceOrderItem serviceOrderItem : serviceOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(serviceOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 5:
                    //保险订单
                    InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<InsuranceOrder>()
                            .eq(InsuranceOrder::getInsuranceOrderNo, bizOrderNo));
                    createTime = insuranceOrder.getCreateTime();
                    updateTime = insuranceOrder.getUpdateTime();
                    payCurrency = insuranceOrder.getCurrency();
                    payPrice = insuranceOrder.getTotalSalePrice();
                    List<InsuranceOrderItem> insuranceOrderItems = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>()
                            .eq(InsuranceOrderItem::getInsuranceOrderNo, bizOrderNo));
                    for (InsuranceOrderItem insuranceOrderItem : insuranceOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(insuranceOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("type is error");
            }
            // 4、根据乘机人类型匹配乘机人姓名 countryCode
            riskifiedResp.setCreateTime(createTime);
            riskifiedResp.setUpdateTime(updateTime);
            riskifiedResp.setPayCurrency(payCurrency);
            riskifiedResp.setPayPrice(payPrice);
            // Groups by passenger type to pick the name holder. A null passenger or a null type
            // throws here and ends in a null return.
            Map<String, List<OrderPassenger>> passengerTypeMap = orderPassengerList.stream().collect(Collectors.groupingBy(OrderPassenger::getPassengerType));
            // The name and country come from the first adult, else the first child, else the first
            // infant. E.g. types [CHD, INF, CHD] use the first CHD. If no ADT, CHD or INF
            // passenger exists, get("INF") returns null and the call ends in a null return.
            if (passengerTypeMap.containsKey("ADT")) {
                OrderPassenger passenger = passengerTypeMap.get("ADT").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            } else if (passengerTypeMap.containsKey("CHD")) {
                OrderPassenger passenger = passengerTypeMap.get("CHD").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            } else {
                OrderPassenger passenger = passengerTypeMap.get("INF").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            }
            // For type 1 this is the order's passenger count. For types 2–5 it is the item count,
            // duplicates included.
            riskifiedResp.setQuantity(orderPassengerList.size());
            return riskifiedResp;
        } catch (Exception e) {
            logger.error("collectRiskData-----error:", e);
            return null;
        }
    }

    /**
     * Matches passengerNo against passengerId and expects at most one row. Returns whatever getOne
     * yields when nothing matches, which the callers above add to the list unchecked.
     */
    public OrderPassenger getOrderPassenger(String passengerNo) {
        //查询订单乘机人
        return iOrderPassengerService.getOne(new LambdaQueryWrapper<OrderPassenger>()
                .eq(OrderPassenger::getPassengerId, passengerNo));
    }

}
