/*
 * Adds a payment's amount and the price of the paid ancillary to the general order it belongs to.
 * doConsume reads the PaymentNotification in the message and converts the paid amount into the
 * order's pay currency, adding it to the pay price. It then loads the baggage, check-in seat,
 * insurance or service order named by the notification and adds its sale total and cost, converted
 * into the order and cost currencies. The only write is updateById at the end, so every LATER
 * return before it leaves the order unchanged and asks for redelivery.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.consumer.AbstractMQSyncConsumerConcurrently;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.ServiceOrder;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.rate.CurrencyConvertPrice;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.payment.enums.ProductType;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.math.BigDecimal;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class OrderPayAmountConsumer extends AbstractMQSyncConsumerConcurrently implements InitializingBean, DisposableBean {
    private Logger logger = LoggerFactory.getLogger(OrderPayAmountConsumer.class);
    /**
     * These connection and tuning settings come from configuration, and init copies them into the
     * base consumer.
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
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private BaggageOrderMapper baggageOrderMapper;
    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;
    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;
    @Autowired
    private ServiceOrderMapper serviceOrderMapper;
    @DubboReference(version = "1.0.0", check = false)
    private CurrencyConverter currencyConverter;

    public OrderPayAmountConsumer() {
        this.logger.info("OrderPayAmountConsumer");
    }

    /**
     * The transaction covers the lookups and the final update. SUCCESS is returned only after
     * updateById has run without throwing.
     */
    @Transactional
    public MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException {

        try {
            this.logger.info("OrderPayAmountConsumer类,doConsume msg {},traceId:{}", msg,
                    ProductContextHolder.getProductContext().getTraceId());

            // The cast expects a PaymentNotification body. Any other type throws
            // ClassCastException, which the catch turns into LATER.
            PaymentNotification paymentNotification = (PaymentNotification) msg.getBizValue();
            if (paymentNotification == null) {
                this.logger.error("OrderPayAmountConsumer类,doConsume msg.getBizValue() is null,traceId:{}",
                        ProductContextHolder.getProductContext().getTraceId());
                // A missing body is answered with LATER rather than SUCCESS, so the message stays
                // available for another attempt.
                return MQConsumeStatus.LATER;
            }
            String orderNo = paymentNotification.getOrderNo();
            String payAmount = paymentNotification.getAmount();
            String payCurrency = paymentNotification.getCurrency();
            // If no general order has this number, orderGeneral is null and its first use below
            // throws, which ends in the catch with LATER.
            OrderGeneral orderGeneral = this.iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                    .eq(OrderGeneral::getOrderNo, orderNo));

            BigDecimal toAmount = BigDecimal.ZERO;
            // The paid amount is converted into the order's pay currency only when the currencies
            // differ. If the conversion fails, LATER is returned so the message is consumed
            // again.
            if (payCurrency.equals(orderGeneral.getPayCurrency())) {
                // When the currencies match, the amount string is parsed directly. A non-numeric
                // string makes BigDecimal throw NumberFormatException, which is caught below.
                toAmount = new BigDecimal(payAmount);
            } else {
                InfraResult<CurrencyConvertPrice> infraResult = currencyConverter.convert(payCurrency, orderGeneral.getPayCurrency(), new BigDecimal(payAmount));
                if (infraResult.isSuccess()) {
                    CurrencyConvertPrice convertPrice = infraResult.getBusinessObject();
                    toAmount = convertPrice.getToAmount();
                } else {
                    return MQConsumeStatus.LATER;
                }
            }
            // The sum is rounded with the carry rule of the order's pay currency. For example,
            // a pay price of 100.00 plus a converted 25.50 gives 125.50 before dealPrice rounds it.
            BigDecimal payPrice = DealPriceUtil.dealPrice(orderGeneral.getPayPrice().add(toAmount), CurrenyCarryEnum.getByCurrey(orderGeneral.getPayCurrency()));

            this.logger.info("payPrice004===payPrice:{},payCurrency={}", payPrice, payCurrency);
            // Only the in-memory entity changes here. The row is written by updateById after the
            // ancillary prices have been added.
            orderGeneral.setPayPrice(payPrice);

            // Both totals start at zero and the currency starts empty, so a product type that no
            // branch matches adds nothing. The empty currency then differs from the order
            // currencies, and the conversions receive zero amounts, whose failures the signum
            // checks let through.
            BigDecimal totalSalePrice = BigDecimal.ZERO;
            BigDecimal costPrice = BigDecimal.ZERO;
            String orderCurrency = "";

            // Each branch loads the ancillary by the notification's biz order number. A missing
            // row makes the getters throw, so the message returns LATER.
            if (ProductType.BAGGAGEORDER.equals(paymentNotification.getProductType())) {
                BaggageOrder baggageOrder = this.baggageOrderMapper.selectOne(new LambdaQueryWrapper<BaggageOrder>()
                        .eq(BaggageOrder::getBaggageOrderNo, paymentNotification.getBizOrderNo()));
                // For baggage, the sale total comes from the promotion price and the cost comes
                // from the sale price. The other three types set no cost, so costPrice stays zero
                // for them.
                totalSalePrice = baggageOrder.getTotalPromotionPrice();
                costPrice = baggageOrder.getTotalSalePrice();
                orderCurrency = baggageOrder.getCurrency();
            } else if (ProductType.CHECKINSEATORDER.equals(paymentNotification.getProductType())) {
                CheckinSeatOrder checkinSeatOrder = this.checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getCheckinSeatOrderNo, paymentNotification.getBizOrderNo()));
                totalSalePrice = checkinSeatOrder.getTotalSalePrice();
                orderCurrency = checkinSeatOrder.getCurrency();
            } else if (ProductType.INSURANCEORDER.equals(paymentNotification.getProductType())) {
                InsuranceOrder insuranceOrder = this.insuranceOrderMapper.selectOne(new LambdaQueryWrapper<InsuranceOrder>()
                        .eq(InsuranceOrder::getInsuranceOrderNo, paymentNotification.getBizOrderNo()));
                totalSalePrice = insuranceOrder.getTotalSalePrice();
                orderCurrency = insuranceOrder.getCurrency();
            } else if (ProductType.SERVICEORDER.equals(paymentNotification.getProductType())) {
                ServiceOrder serviceOrder = this.serviceOrderMapper.selectOne(new LambdaQueryWrapper<ServiceOrder>()
                        .eq(ServiceOrder::getServiceOrderNo, paymentNotification.getBizOrderNo()));
                totalSalePrice = serviceOrder.getTotalSalePrice();
                orderCurrency = serviceOrder.getCurrency();
            }

            // The sale total is converted into the order currency and the cost into the cost
            // currency, both starting from the ancillary's own currency. If the conversion of a
            // non-zero amount fails, LATER is returned so the message is consumed again.
            if (!orderCurrency.equals(orderGeneral.getOrderCurrency())) {
                InfraResult<CurrencyConvertPrice> result = currencyConverter.convert(orderCurrency, orderGeneral.getOrderCurrency(), totalSalePrice);
                if (result.isSuccess()) {
                    CurrencyConvertPrice currencyConvertPrice = result.getBusinessObject();
                    totalSalePrice = currencyConvertPrice.getToAmount();
                } else if (totalSalePrice.signum() != 0) {
                    // This line is reached only when the call failed and the amount is non-zero. A
                    // zero amount keeps its unconverted value and processing continues.
                    return MQConsumeStatus.LATER;
                }
            }
            // The cost follows the same rule against the cost currency. costPrice is zero for
            // every type except baggage, so only a baggage order can reach the LATER below.
            if (!orderCurrency.equals(orderGeneral.getCostCurrency())) {
                InfraResult<CurrencyConvertPrice> result = currencyConverter.convert(orderCurrency, orderGeneral.getCostCurrency(), costPrice);
                if (result.isSuccess()) {
                    CurrencyConvertPrice currencyConvertPrice = result.getBusinessObject();
                    costPrice = currencyConvertPrice.getToAmount();
                } else if (costPrice.signum() != 0) {
                    return MQConsumeStatus.LATER;
                }
            }
            // Worked example: an order price of 200.00 plus a sale total converted to 32.40 gives
            // 232.40, which is passed to customRound with scale 2. The cost price is built the
            // same way from the existing cost.
            orderGeneral.setCostPrice(BigDecimalUtil.customRound(orderGeneral.getCostPrice().add(costPrice), 2));
            orderGeneral.setOrderPrice(BigDecimalUtil.customRound(orderGeneral.getOrderPrice().add(totalSalePrice), 2));
            // This single write persists the pay price, cost price and order price together.
            this.iOrderGeneralService.updateById(orderGeneral);


        } catch (Exception e) {
            this.logger.error("OrderPayAmountConsumer类, error:{},traceId:{}", e,
                    ProductContextHolder.getProductContext().getTraceId());
            // Any exception, including a missing record or a malformed amount, asks for redelivery
            // instead of failing the message.
            return MQConsumeStatus.LATER;
        }

        return MQConsumeStatus.SUCCESS;
    }

    @Override
    public TopicTagAssemble getTopicAndTagExpress() {
        TopicTagAssemble ttAssemble = new TopicTagAssemble();
        // Only messages on topic payment with tag orderPayAmount reach doConsume.
        ttAssemble.setTopic("payment");
        ttAssemble.setTag("orderPayAmount");
        return ttAssemble;
    }

    @Override
    public void handleMQException(GeneralMessage msg) {
        // This only logs the message; it makes no status or order change.
        this.logger.error("OrderPayAmountConsumer类, {},traceId:{}", msg,
                ProductContextHolder.getProductContext().getTraceId());
    }

    public void afterPropertiesSet() throws Exception {
    }

    @Override
    public void init() {
        // The settings are applied first so that they are in place when super.init() runs.
        setNamesrvAddr(namesrvAddr);
        setInstanceName(demoConsumerInstanceName);
        setPullIntervalInMillis(pullIntervalInMillis);
        setConsumeThreadMin(consumeThreadMin);
        setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        super.init();
    }

    @Override
    public void destroy() {
        // Shutdown is delegated entirely to the base consumer.
        super.destroy();
    }
}
