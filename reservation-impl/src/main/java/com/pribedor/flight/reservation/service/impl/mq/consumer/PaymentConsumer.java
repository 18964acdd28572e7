/*
 * Consumes payment-result messages and, for paid orders, reconciles the stored order and requests
 * ticket issuing. doConsume loads the general order by order number and the air order by biz
 * number, and stops early for unpaid notifications, unknown orders and orders already issuing or
 * issued. When a non-CNY order is paid in CNY, it rewrites the order's pay time, currency and
 * price and adds any missing exchange rates to the air order's rate JSON. Otherwise it checks the
 * paid amount and currency against the order. It then saves the bill number and rates and calls
 * the booking service to issue; init copies the configured broker settings into the base consumer
 * before delegating to it.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.consumer.AbstractMQSyncConsumerConcurrently;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.service.PackageBookingService;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class PaymentConsumer extends AbstractMQSyncConsumerConcurrently implements InitializingBean, DisposableBean {
    private Logger logger = LoggerFactory.getLogger(PaymentConsumer.class);
    @Value("${rocketmq.namesrv.addr}")
    private String namesrvAddr;

    @Value("${rocketmq.consumer.instance.name}")
    private String demoConsumerInstanceName;

    /**
     * Kept as a String, unlike the other numeric settings, and passed through unchanged by init.
     */
    @Value("${rocketmq.consumer.pullIntervalInMillis}")
    private String pullIntervalInMillis;
    @Value("${rocketmq.consumer.consumeThreadMin}")
    private Integer consumeThreadMin;
    @Value("${rocketmq.consumer.consumeMessageBatchMaxSize}")
    private Integer consumeMessageBatchMaxSize;

    @Autowired
    private PackageBookingService packageBookingService;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    /**
     * check = false lets the application start without a provider of this service; it is only
     * called on the CNY conversion path below.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CurrencyConverter currencyConverter;


    public PaymentConsumer() {
        logger.info("PaymentConsumer");
    }

    @Override
    public MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException {
        logger.info("paymentConsumer consume msg is {}", JSON.toJSONString(msg));
        try {
            Object bizValue = msg.getBizValue();
            // A biz value of another type throws here and ends in the outer catch, which returns
            // LATER.
            PaymentNotification paymentNotification = (PaymentNotification) bizValue;

            // Any status other than PAID is acknowledged and dropped, so it is never redelivered.
            if (paymentNotification.getPaymentStatus() != PaymentStatus.PAID) {
                return MQConsumeStatus.SUCCESS;
            }
            String orderNo = paymentNotification.getOrderNo();
            //to check order
            String bizOrderNo = paymentNotification.getBizOrderNo();
            //查询 order_general order_biz_air
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
            OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizOrderNo));

            // An unknown order number is acknowledged rather than retried.
            if (ObjectUtils.isEmpty(orderGeneral)) {
                return MQConsumeStatus.SUCCESS;
            }
            // Duplicate or redelivered notifications for orders already issuing or issued stop
            // here, so issuing is not requested twice.
            if (OrderStatusEnum.ISSUING.getGeneralOrderCode() == orderGeneral.getOrderStatus() ||
                    OrderStatusEnum.ISSUED.getGeneralOrderCode() == orderGeneral.getOrderStatus()) {
                return MQConsumeStatus.SUCCESS;
            }
            // Example: an order priced in USD and paid in CNY gives true and skips the check,
            // because amount and currency differ by design; USD paid in USD, or CNY paid in CNY,
            // gives false and is checked.
            boolean convertedToCny = !orderGeneral.getPayCurrency().equalsIgnoreCase("CNY")
                    && paymentNotification.getCurrency().equalsIgnoreCase("CNY");
            if (!convertedToCny) {
                // A mismatch throws, which the outer catch turns into LATER.
                checkPaymentInfo(paymentNotification, orderGeneral);
            }
            //处理之前通过搜索币种折算的价格.

            //查看币种转换
            if (!orderGeneral.getPayCurrency().equalsIgnoreCase("CNY")) {
                //CNY 购买不更新币种 别的币种更新币种
                if (paymentNotification.getCurrency().equalsIgnoreCase("CNY")) {
                    // Only in this branch are the order's pay time, currency and price replaced
                    // with the values from the notification.
                    log.info("原有的币种为 {}，价格为 {}，更新币种为 {}，价格为 {}", orderGeneral.getPayCurrency(), orderGeneral.getPayPrice(), paymentNotification.getCurrency(), paymentNotification.getAmount());
                    // 支付成功时间，支付币种，支付价格
                    iOrderGeneralService.update(new LambdaUpdateWrapper<OrderGeneral>()
                            .set(OrderGeneral::getPayTime, paymentNotification.getTimestamp())
                            .set(OrderGeneral::getPayCurrency, paymentNotification.getCurrency())
                            .set(OrderGeneral::getPayPrice, paymentNotification.getAmount())
                            .eq(OrderGeneral::getOrderNo, orderNo)
                    );

                    //更新 搜索币种到CNY和CNY到USD的汇率
                    String payCurrency = paymentNotification.getCurrency();
                    // Rate lookup errors are logged and swallowed, so the bill number is still
                    // saved and issuing still goes ahead, possibly without the new rates.
                    try {
                        log.info("更新搜索币种到CNY的汇率和CNY到USD的汇率,orderNo is {}", orderNo);
                        //搜索币种和 支付币种的汇率请求到 orderBizAir 的 orderExchangeRate
                        String fromTo = orderBizAir.getOrderCurrency() + "-" + payCurrency;
                        // The stored rate JSON maps keys of the form FROM-TO, such as USD-CNY
                        // here, to an object holding exChangeRate and exChangeRateSource.
                        JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
                        // The remote lookup runs only when the pair is absent, so a redelivered
                        // message reuses the rate saved on the first pass.
                        if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromTo))) {
                            log.info("搜索币种{} 到 支付币种 {} 的汇率请求 orderNo is {}", orderBizAir.getOrderCurrency(), payCurrency, orderNo);
                            CurrencyExchangeRate businessObject = (CurrencyExchangeRate)
                                    currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), payCurrency).getBusinessObject();
                            log.info("搜索币种{} 到 支付币种 {} 的汇率结果: {} orderNo is {}", orderBizAir.getOrderCurrency(), payCurrency, JSON.toJSONString(businessObject), orderNo);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("exChangeRate", businessObject.getExChangeRate());
                            // The source is stored as the enum constant's name.
                            jsonObject.put("exChangeRateSource", businessObject.getExChangeRateSource().name());
                            exchangeRate.put(fromTo, jsonObject);
                            // Only the in-memory entity changes here; the air order update after
                            // this block persists it.
                            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                        }
                        //支付币种到USD的汇率请求
                        String usdCurrency = "USD";
                        // In this branch payCurrency is CNY, so the key is CNY-USD.
                        String fromToUsd = payCurrency + "-" + usdCurrency;
                        if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromToUsd))) {
                            log.info("支付币种{} 到 USD 的汇率请求 orderNo is {}", payCurrency, orderNo);
                            CurrencyExchangeRate businessObject = (CurrencyExchangeRate)
                                    currencyConverter.getExchangeRate(payCurrency, usdCurrency).getBusinessObject();
                            log.info("支付币种 {} 到USD的汇率结果: {} orderNo is {}", payCurrency, JSON.toJSONString(businessObject), orderNo);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("exChangeRate", businessObject.getExChangeRate());
                            jsonObject.put("exChangeRateSource", businessObject.getExChangeRateSource().name());
                            exchangeRate.put(fromToUsd, jsonObject);
                            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                        }
                    } catch (Exception e) {
                        log.error("更新搜索币种到CNY的汇率和CNY到USD的汇率出错 orderNo is {}", orderNo, e);
                    }
                }
            }
            //在更新汇率信息
            iOrderBizAirService.update(new LambdaUpdateWrapper<OrderBizAir>()
                    .set(OrderBizAir::getPaymentNo, paymentNotification.getBillNo())
                    .set(OrderBizAir::getOrderExchangeRate, orderBizAir.getOrderExchangeRate())
                    .eq(OrderBizAir::getBizNo, bizOrderNo));
            //发起自动出票
            ReservationResult issue = packageBookingService.issue(bizOrderNo, paymentNotification.getPaymentStatus());
            // Issuing is requested with the biz order number and the notification's status, which
            // is PAID at this point. The air order update just above runs on every path that
            // reaches it and rewrites the rate JSON unchanged when nothing was added.
            log.info("orderNo:{} 请求出票接口结果：{}", orderNo, JSON.toJSONString(issue));
            // A failed issue is only logged; both branches acknowledge the message, so the broker
            // does not retry issuing.
            if (issue.isFailure()) {
                //出票失败，记录日志
                log.info("orderNo:{} 出票失败：{}", orderNo, JSON.toJSONString(issue));
                return MQConsumeStatus.SUCCESS;
            }
            return MQConsumeStatus.SUCCESS;
        } catch (Exception e) {
            // This catch also receives the amount and currency mismatches thrown by
            // checkPaymentInfo.
            logger.error("支付回调消费出错，出错信息： {}", JSON.toJSONString(msg), e);
            // A failed message is handed back, so the broker redelivers it.
            return MQConsumeStatus.LATER;
        }

    }

    /**
     * 校验支付币种和价格是否匹配
     */
    private void checkPaymentInfo(PaymentNotification paymentNotification, OrderGeneral orderGeneral) {
        // 校验金额
        BigDecimal paidAmount = new BigDecimal(paymentNotification.getAmount());
        // compareTo ignores scale, so a paid amount of 100.5 matches a stored price of 100.50,
        // whereas equals would reject it.
        BigDecimal orderPrice = orderGeneral.getPayPrice();
        if (paidAmount.compareTo(orderPrice) != 0) {
            // The unchecked exception goes up to doConsume, which returns LATER.
            throw new UnsupportedOperationException("orderNo:"+paymentNotification.getOrderNo()+",invalid payment amount, orig:" + orderPrice + ",received:" + paidAmount);
        }
        // 校验币种
        String paidCurrency = paymentNotification.getCurrency();
        String orderCurrency = orderGeneral.getPayCurrency();
        // Unlike doConsume, this comparison is case-sensitive: cny against CNY fails.
        if (!StringUtils.equals(paidCurrency, orderCurrency)) {
            throw new UnsupportedOperationException("orderNo:"+paymentNotification.getOrderNo()+",invalid currency, orig:" + orderCurrency + ",received:" + paidCurrency);
        }
        log.info("orderNo {} checkPaymentInfo passed", paymentNotification.getOrderNo());
    }

    @Override
    public TopicTagAssemble getTopicAndTagExpress() {
        // Subscribes to topic payment with tag paymentResult.
        TopicTagAssemble ttAssemble = new TopicTagAssemble();
        ttAssemble.setTopic("payment");
        ttAssemble.setTag("paymentResult");
        return ttAssemble;
    }

    @Override
    public void handleMQException(GeneralMessage msg) {
        // Only logs the message; nothing is retried or stored from here.
        logger.error("msg {}", msg);
    }

    /**
     * Left empty; the consumer's settings are applied in init.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    @Override
    public void init() {
        // The settings must be set before super.init so that the base consumer starts with the
        // configured values.
        this.setNamesrvAddr(namesrvAddr);
        this.setInstanceName(demoConsumerInstanceName);
        this.setPullIntervalInMillis(pullIntervalInMillis);
        this.setConsumeThreadMin(consumeThreadMin);
        this.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        super.init();
    }

    @Override
    public void destroy() {
        // Teardown is left entirely to the base consumer.
        super.destroy();
    }
}
