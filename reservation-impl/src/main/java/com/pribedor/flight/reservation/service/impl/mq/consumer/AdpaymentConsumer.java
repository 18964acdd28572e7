/*
 * Handles payment results for ancillary ad orders from topic "adpayment", tag "adpayment", inside
 * a transaction that this class opens and closes itself. A paid result has its amount and currency
 * checked, and a conditional update marks the ad order paid. For channel "MMB", the ad price is
 * then converted into the parent order's pay currency, either with a rate already stored on the
 * order's OrderBizAir row or with a fetched rate that is saved there. The parent totals are then
 * raised in a compare-and-set loop, and an email request is queued. Any other result sets the ad
 * status to 2; any exception rolls back and asks for redelivery.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.MQSendResult;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.consumer.AbstractMQSyncConsumerConcurrently;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.notification.model.AdOrderStatusTemplateRequest;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class AdpaymentConsumer extends AbstractMQSyncConsumerConcurrently implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(AdpaymentConsumer.class);

    private Logger logger = LoggerFactory.getLogger(AdpaymentConsumer.class);

    /**
     * These broker and thread settings only reach the base consumer when init copies them over;
     * injection alone does not apply them.
     */
    @Value("${rocketmq.namesrv.addr}")
    private String namesrvAddr;

    @Value("${rocketmq.consumer.instance.name}")
    private String demoConsumerInstanceName;
    @Value("${rocketmq.consumer.pullIntervalInMillis}")
    private String pullIntervalInMillis;
    @Value("${rocketmq.consumer.consumeThreadMin}")
    private Integer consumeThreadMin;
    @Value("${rocketmq.consumer.consumeMessageBatchMaxSize}")
    private Integer consumeMessageBatchMaxSize;

    @Autowired
    private IOrderAdService orderAdService;
    @Autowired
    private IOrderGeneralService orderGeneralService;
    @Autowired
    private IOrderBizAirService orderBizAirService;
    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;
    @Autowired
    private IBaggageOrderService baggageOrderService;

    @Autowired
    private MQProducer mqProducer;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Remote rate lookups go through this service, both for the USD business amount and for
     * currency pairs missing from the order's stored rates.
     */
    @DubboReference(version = "1.0.0", check = false)
    private CurrencyConverter converter;

    /**
     * Injected fields are still null when the constructor runs, so all configuration waits for
     * init.
     */
    public AdpaymentConsumer() {
        logger.info("AdpaymentConsumer");
    }

    @Override
    public MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException {
        logger.info("AdpaymentConsumer consume msg is {}", msg);
        // The ad, the order's rates and its totals are written in one transaction, read committed
        // so that the totals loop below sees other payments' totals.
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
        definition.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        TransactionStatus transaction = transactionManager.getTransaction(definition);
        try {
            Object bizValue = msg.getBizValue();
            // Any other payload type throws ClassCastException here, which the catch below
            // hands back for redelivery.
            PaymentNotification paymentNotification = (PaymentNotification) bizValue;
            //校验订单信息
            String orderNo = paymentNotification.getOrderNo();
            // An unknown ad order number returns SUCCESS, so the message is acknowledged and
            // dropped rather than retried forever.
            OrderAd orderAd = orderAdService.getByAdOrderNo(orderNo);
            if (ObjectUtils.isEmpty(orderAd)) {
                return MQConsumeStatus.SUCCESS;
            }

            // A repeated delivery for an ad already at status 1 is acknowledged with no further
            // writes, so totals are not added twice and no second email is sent.
            if (1 == orderAd.getPaymentStatus()) {
                return MQConsumeStatus.SUCCESS;
            }

            boolean isMMB = StrUtil.equals("MMB", orderAd.getChannel());
            BigDecimal payToUsdPrice = BigDecimal.ZERO;
            // The USD business amount is price times the rate, passed to customRound with scale 2;
            // for example 100 at a rate of 1.085 gives 108.500 before rounding.
            if (isMMB) {
                BigDecimal price = orderAd.getPrice();
                String payCurrency = orderAd.getCurrency();
                CurrencyExchangeRate currencyExchangeRate = converter.getExchangeRate(payCurrency, "USD").getBusinessObject();
                payToUsdPrice = BigDecimalUtil.customRound(price.multiply(currencyExchangeRate.getExChangeRate()), 2);
            }

            // Any status other than PAID, whatever it is, falls to the else branch and marks the
            // ad failed.
            if (paymentNotification.getPaymentStatus() == PaymentStatus.PAID) {
                // Amount and currency must match the ad order or this throws. The catch then
                // asks for redelivery, and the ad stays unpaid.
                checkPaymentInfo(paymentNotification, orderAd);
                //更新 单号 - 支付信息
                boolean markedPaid = orderAdService.update(new LambdaUpdateWrapper<OrderAd>()
                        .set(OrderAd::getPaymentStatus, 1)
                        .set(OrderAd::getTransactionId, paymentNotification.getTransactionId())
                        .set(OrderAd::getPaymentNo, paymentNotification.getBillNo())
                        .set(isMMB, OrderAd::getPayTime, paymentNotification.getTimestamp())
                        .set(isMMB, OrderAd::getPayToBusinessAmount, payToUsdPrice)
                        .set(isMMB, OrderAd::getBusinessCurrency, "USD")
                        .eq(OrderAd::getAdOrderNo, orderNo)
                        .ne(OrderAd::getPaymentStatus, 1)
                );
                // The ne(paymentStatus, 1) guard makes the update match nothing when a concurrent
                // delivery marked the ad paid first. The run that loses returns here without
                // touching totals or sending mail, and the finally block commits its empty
                // transaction.
                if (!markedPaid) {
                    return MQConsumeStatus.SUCCESS;
                }

                if (isMMB) {
                    // The parent order is read once here; its totals are refreshed only inside the
                    // retry loop below.
                    OrderGeneral orderGeneral = orderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderAd.getOrderNo()));

                    // addPayPrice starts in the ad's currency and is converted only when that
                    // differs from the parent order's pay currency; when the two match, it is
                    // added unchanged.
                    BigDecimal addPayPrice = orderAd.getPrice();
                    String payCurrency = orderGeneral.getPayCurrency();
                    String adPayCurrency = orderAd.getCurrency();
                    //ad支付与支付订单支付币种是否一致
                    if (!StrUtil.equals(payCurrency, adPayCurrency)) {//不一致 汇率转换
                        log.info("pay currency inconsistent, adPaymentNo:{}, adPayment pay currency:{}，order currency:{}", orderAd.getAdOrderNo(), adPayCurrency, payCurrency);

                        OrderBizAir orderBizAir = orderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo, orderAd.getOrderNo()).one();
                        // The stored rate JSON is keyed by "FROM-TO" pairs, each holding an
                        // exChangeRate; for an ad paid in EUR on an order paid in USD, the key
                        // looked up is "EUR-USD".
                        JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());

                        String currencyExchange = adPayCurrency + "-" + payCurrency;
                        //支付订单汇率里是否有ad支付的币种
                        if (ObjectUtil.isNotEmpty(exchangeRate.getJSONObject(currencyExchange))) {//有ad币种转支付币种汇率
                            // Reusing the stored pair keeps this ad on the same rate already
                            // recorded for the order.
                            BigDecimal exChangeRate = exchangeRate.getJSONObject(currencyExchange).getBigDecimal("exChangeRate");
                            addPayPrice = BigDecimalUtil.customRound(addPayPrice.multiply(exChangeRate), 2);

                        } else {//没有ad币种转支付币种汇率，进行远程调用
                            // A fetched rate is written back with its source, so later ad payments
                            // on the same order find it under the same key. Because it is written
                            // in this transaction, a rollback discards it too.
                            CurrencyExchangeRate rate = converter.getExchangeRate(adPayCurrency, payCurrency).getBusinessObject();
                            addPayPrice = BigDecimalUtil.customRound(addPayPrice.multiply(rate.getExChangeRate()), 2);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("exChangeRate", rate.getExChangeRate());
                            jsonObject.put("exChangeRateSource", rate.getExChangeRateSource().name());
                            exchangeRate.put(currencyExchange, jsonObject);
                            //更新支付订单汇率
                            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                            logger.info("adPayment new add rate:{}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));
                            // The whole OrderBizAir entity is written back, matched by order
                            // number.
                            orderBizAirService.update(orderBizAir,new LambdaUpdateWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo,orderAd.getOrderNo()));
                        }

                    }

                    //查询ad的价格
                    BigDecimal addPrice = BigDecimal.ZERO;
                    // CHECKIN and SEAT both read the sale price of the check-in/seat order, while
                    // BAGGAGE reads the baggage order's promotion price. In each case only the
                    // first number in the ad's JSON product list is used. Any other product type
                    // leaves addPrice at zero, so only the pay total grows.
                    if (StrUtil.equals(AncillaryProductTypeEnum.CHECKIN.getValue(), orderAd.getProductType())) {
                        List<String> productNoList = JSONArray.parseArray(orderAd.getProductNo(), String.class);
                        CheckinSeatOrder checkinSeatOrder = checkinSeatOrderService.getOne(new LambdaQueryWrapper<CheckinSeatOrder>()
                                .eq(CheckinSeatOrder::getCheckinSeatOrderNo, productNoList.get(0)));
                        addPrice = checkinSeatOrder.getTotalSalePrice();
                    } else if (StrUtil.equals(AncillaryProductTypeEnum.SEAT.getValue(), orderAd.getProductType())) {
                        List<String> productNoList = JSONArray.parseArray(orderAd.getProductNo(), String.class);
                        CheckinSeatOrder checkinSeatOrder = checkinSeatOrderService.getOne(new LambdaQueryWrapper<CheckinSeatOrder>()
                                .eq(CheckinSeatOrder::getCheckinSeatOrderNo, productNoList.get(0)));
                        addPrice = checkinSeatOrder.getTotalSalePrice();
                    } else if (StrUtil.equals(AncillaryProductTypeEnum.BAGGAGE.getValue(), orderAd.getProductType())) {
                        List<String> productNoList = JSONArray.parseArray(orderAd.getProductNo(), String.class);
                        BaggageOrder baggageOrder = baggageOrderService.getOne(new LambdaQueryWrapper<BaggageOrder>()
                                .eq(BaggageOrder::getBaggageOrderNo, productNoList.get(0)));
                        addPrice = baggageOrder.getTotalPromotionPrice();
                    }

                    // Both totals are set only where they still equal the values last read; if
                    // another payment changed them, zero rows match and the order is re-read. Read
                    // committed isolation makes that committed change visible. For example, with
                    // orderPrice 500 and addPrice 30, the update sets 530 only where orderPrice is
                    // still 500. The loop has no retry limit.
                    boolean totalsUpdated = false;
                    while (!totalsUpdated) {
                        BigDecimal newOrderPrice = orderGeneral.getOrderPrice().add(addPrice);
                        BigDecimal newPayPrice = orderGeneral.getPayPrice().add(addPayPrice);
                        // New totals are computed from the unrounded sums and rounded only when
                        // set, using customRound with scale 2.
                        totalsUpdated = orderGeneralService.update(new LambdaUpdateWrapper<OrderGeneral>()
                                .set(OrderGeneral::getOrderPrice, BigDecimalUtil.customRound(newOrderPrice, 2))
                                .set(OrderGeneral::getPayPrice, BigDecimalUtil.customRound(newPayPrice, 2))
                                .eq(OrderGeneral::getOrderNo, orderAd.getOrderNo())
                                .eq(OrderGeneral::getOrderPrice, orderGeneral.getOrderPrice())
                                .eq(OrderGeneral::getPayPrice, orderGeneral.getPayPrice())
                        );
                        if (!totalsUpdated) {
                            orderGeneral = orderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderAd.getOrderNo()));
                        }
                    }

                }

                //发送邮件通知
                SiteType siteType = SiteType.SKY_TOURS;
                String brand = orderAd.getBrand();
                String market = orderAd.getMarket();
                if ("iwofly".equalsIgnoreCase(brand)) {
                    if ("cn".equalsIgnoreCase(market)) {
                        siteType = SiteType.IWOFLYCN;
                    } else {
                        siteType = SiteType.IWOFLY;
                    }
                }
                // The third constructor argument is passed as null; the transaction id is set
                // separately afterwards.
                AdOrderStatusTemplateRequest orderStatusTemplateRequest = new AdOrderStatusTemplateRequest(siteType, orderAd.getAdOrderNo(), null);
                orderStatusTemplateRequest.setTransactionalId(paymentNotification.getTransactionId());
                log.info("ad支付成功 发送邮件， request is {}", JSON.toJSONString(orderStatusTemplateRequest));
                GeneralMessage<AdOrderStatusTemplateRequest> message = new GeneralMessage<>();
                message.setBizValue(orderStatusTemplateRequest);
                // The email request goes to topic "notification" with tag "email". The send result
                // is only logged; only a send that throws rolls back the payment update above.
                MQSendResult result = mqProducer.sendMessage("notification", "email", message);
                log.info("ad支付成功 发送邮件， result is {}", JSON.toJSONString(result));
            } else {
                //更新订单失败状态
                orderAdService.update(new LambdaUpdateWrapper<OrderAd>()
                        .set(OrderAd::getPaymentStatus, 2)
                        .eq(OrderAd::getAdOrderNo, orderNo)
                );
            }
            return MQConsumeStatus.SUCCESS;
        } catch (Exception e) {
            // Every exception rolls back what this run wrote, such as the ad marked paid without
            // its parent order updated, and the broker redelivers the message.
            transactionManager.rollback(transaction);
            // The log message is built from e.getMessage() and also carries the full stack trace.
            logger.error("adpayment支付回调消费出错，出错信息： {}", e.getMessage(), e);
            // LATER asks the framework to redeliver, so a message that keeps failing, such as one
            // with an amount mismatch, is retried repeatedly.
            return MQConsumeStatus.LATER;
        } finally {
            // Every early SUCCESS return reaches this commit, as does the normal path; only the
            // catch completes the transaction itself. A commit that throws propagates out of
            // doConsume instead of returning LATER.
            if (!transaction.isCompleted()) {
                transactionManager.commit(transaction);
            }
        }
    }

    /**
     * Runs only for PAID results, before any write, so a mismatch leaves the ad order and its
     * parent untouched.
     */
    private void checkPaymentInfo(PaymentNotification paymentNotification, OrderAd orderAd) {
        //校验金额
        BigDecimal paidAmount = new BigDecimal(paymentNotification.getAmount());
        BigDecimal orderPrice = orderAd.getPrice();
        // compareTo ignores scale, so an amount of "100.0" matches a price of 100.00, whereas
        // equals would reject it.
        if (paidAmount.compareTo(orderPrice) != 0) {
            throw new UnsupportedOperationException("orderNo:" + paymentNotification.getOrderNo() + ",invalid payment amount, orig:" + orderPrice + ",received:" + paidAmount);
        }
        //校验币种
        String paidCurrency = paymentNotification.getCurrency();
        String orderCurrency = orderAd.getCurrency();
        // The currency comparison is case-sensitive, and two nulls count as a match.
        if (!StringUtils.equals(paidCurrency, orderCurrency)) {
            throw new UnsupportedOperationException("orderNo:" + paymentNotification.getOrderNo() + ",invalid currency, orig:" + orderCurrency + ",received:" + paidCurrency);
        }
        log.info("orderNo {} checkPaymentInfo passed", paymentNotification.getOrderNo());
    }

    @Override
    public TopicTagAssemble getTopicAndTagExpress() {
        TopicTagAssemble ttAssemble = new TopicTagAssemble();
        ttAssemble.setTopic("adpayment");
        ttAssemble.setTag("adpayment");
        return ttAssemble;
    }

    @Override
    public void handleMQException(GeneralMessage gMessage) {
        logger.error("msg {}", gMessage);
    }



    @Override
    public void afterPropertiesSet() throws Exception {

    }

    @Override
    public void init() {

        this.setNamesrvAddr(this.namesrvAddr);
        this.setInstanceName(this.demoConsumerInstanceName);
        this.setPullIntervalInMillis(this.pullIntervalInMillis);
        this.setConsumeThreadMin(this.consumeThreadMin);
        this.setConsumeMessageBatchMaxSize(this.consumeMessageBatchMaxSize);
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
