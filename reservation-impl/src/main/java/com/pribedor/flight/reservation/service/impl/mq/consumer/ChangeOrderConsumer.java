/*
 * Consumes payment notifications for change orders from a message queue topic and records each
 * result inside one manually managed transaction. The notification's order number finds an ad
 * order, whose user order number finds the change order; the flow stops with SUCCESS if either is
 * missing or if the change order already has a status of 3 to 6. On a paid notification it
 * converts the user total, payment cost and risk-control cost to USD, stores an expected earning,
 * sets status 3 on the change order and its product and supplier-product rows, marks the ad order
 * paid and sends a text notice. Any other payment status only sets the ad order's payment status
 * to 2. The catch block rolls back and returns LATER so the message comes again, while the finally
 * block commits whatever is still open, including the empty transaction left by the early SUCCESS
 * returns. Spring calls init to pass the injected queue settings to the base consumer.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.consumer.AbstractMQSyncConsumerConcurrently;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import com.pribedor.flight.reservation.dao.OrderChangeMapper;
import com.pribedor.flight.reservation.dao.OrderChangeProductMapper;
import com.pribedor.flight.reservation.dao.OrderChangeProductSupplierMapper;
import com.pribedor.flight.reservation.domain.DingNoticeDomain;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderChange;
import com.pribedor.flight.reservation.entity.OrderChangeProduct;
import com.pribedor.flight.reservation.entity.OrderChangeProductSupplier;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

@Slf4j
public class ChangeOrderConsumer  extends AbstractMQSyncConsumerConcurrently implements InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(ChangeOrderConsumer.class);


    /**
     * Broker and consumer settings from configuration, held only so that init can hand them to the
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
    private IOrderAdService orderAdService;

    @Autowired
    private OrderChangeMapper orderChangeMapper;

    @Autowired
    private ExchangeRateClient exchangeRateClient;

    @Autowired
    private OrderChangeProductMapper orderChangeProductMapper;

    @Autowired
    private OrderChangeProductSupplierMapper orderChangeProductSupplierMapper;

    @Autowired
    private DingNoticeDomain dingNoticeDomain;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Logs once when the bean is constructed.
     */
    public ChangeOrderConsumer() {
        logger.info("ChangeOrderConsumer");
    }


    @Override
    public MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException {

        logger.info("ChangeOrderConsumer consume msg is {}", msg);

        // The change order, its products, its supplier products and the ad are written in one
        // transaction.
        TransactionStatus transaction = transactionManager.getTransaction(TransactionDefinition.withDefaults());
        try {
            // The message body is expected to be a PaymentNotification.
            PaymentNotification paymentNotification = (PaymentNotification) msg.getBizValue();
            logger.info("ChangeOrderConsumer paymentNotification is {}", JSON.toJSONString(paymentNotification));

           // The notification's order number is the ad order number, not the change order number.
           // The change order number comes from the ad order's user order field.
           String orderNo  = paymentNotification.getOrderNo();

           //查询广告订单
            OrderAd orderAd = orderAdService.getOne(new LambdaQueryWrapper<OrderAd>().eq(OrderAd::getAdOrderNo, orderNo));
            logger.info("orderAd: {}", JSON.toJSONString(orderAd));

           // An unknown ad order is acknowledged with SUCCESS and nothing is written. The return
           // still passes through finally, which commits the transaction.
           if (orderAd == null) {
               return MQConsumeStatus.SUCCESS;
           }
            String changeOrderNo = orderAd.getUserOrder();

            //查询改期订单状态
            OrderChange orderChange = orderChangeMapper.selectOne(new LambdaQueryWrapper<OrderChange>().eq(OrderChange::getChangeOrderNo, changeOrderNo));
            logger.info("orderChange: {}", JSON.toJSONString(orderChange));
            // As with a missing ad order, a missing change order is acknowledged so it is not
            // retried.
            if (orderChange == null) {
                return MQConsumeStatus.SUCCESS;
            }
            Integer orderStatus = orderChange.getOrderStatus();
            List<Integer> list = Arrays.asList(3, 4, 5, 6);

            // Status 3 is the one this consumer writes on payment, so a notification that arrives
            // again for an order already at 3 stops here without changing anything.
            if (list.contains(orderStatus)) {
                // 重新推送幂等
                return MQConsumeStatus.SUCCESS;
            }
            String paymentCost = paymentNotification.getPaymentCost();
            // The amount is parsed before the payment status is checked, so an unpaid notification
            // with a null or non-numeric cost also ends in the catch, and the ad order keeps its
            // old payment status until a redelivery succeeds.
            BigDecimal paymentCostBigDecimal = new BigDecimal(paymentCost);
            String paymentCostCurrency = paymentNotification.getPaymentCostCurrency();
            String gateWayType = paymentNotification.getGateWayType();
            String payableToRiskControl = paymentNotification.getPayableToRiskControl();
            // The risk-control amount is parsed eagerly in the same way as the payment cost, so a
            // missing value also goes to the catch block.
            BigDecimal riskControlBigDecimal = new BigDecimal(payableToRiskControl);
            String riskControlCurrency = paymentNotification.getPayableToRiskControlCurrency();
            String paymentNo = paymentNotification.getBillNo();

            // Only PAID takes the full path. Every other status, including null, falls to the else
            // branch.
            if (paymentNotification.getPaymentStatus() == PaymentStatus.PAID) {
                BigDecimal userTotal = orderChange.getUserTotal();
                String userTotalCurrency = orderChange.getUserTotalCurrency();
                BigDecimal userGeneralTotalRate;

                // Each currency that is already USD gets a rate of one and skips the lookup. A
                // null currency throws and ends in the catch block.
                if (userTotalCurrency.equals("USD")) {
                    userGeneralTotalRate = BigDecimal.ONE;
                }else {
                    // Gets the rate from the order's currency into USD. A failed or empty lookup
                    // is handled by the catch block.
                    CurrencyExchangeRate exchangeRate = exchangeRateClient.getExchangeRate(userTotalCurrency, "USD");
                    userGeneralTotalRate = exchangeRate.getExChangeRate();
                }
                // Example: a user total of 1000 in EUR at a rate of 1.1 gives 1100 USD.
                BigDecimal userGeneralTotalToUsd = userTotal.multiply(userGeneralTotalRate);

                BigDecimal paymentCostRate;
                if (paymentCostCurrency.equals("USD")) {
                    paymentCostRate = BigDecimal.ONE;
                }else {
                    CurrencyExchangeRate exchangeRate = exchangeRateClient.getExchangeRate(paymentCostCurrency, "USD");
                    paymentCostRate = exchangeRate.getExChangeRate();
                }
                BigDecimal paymentCostToUsd = paymentCostBigDecimal.multiply(paymentCostRate);

                BigDecimal riskControlCostRate;
                if (riskControlCurrency.equals("USD")) {
                    riskControlCostRate = BigDecimal.ONE;
                }else {
                    CurrencyExchangeRate exchangeRate = exchangeRateClient.getExchangeRate(riskControlCurrency, "USD");
                    riskControlCostRate = exchangeRate.getExChangeRate();
                }
                BigDecimal riskControlCostToUsd = riskControlBigDecimal.multiply(riskControlCostRate);

                // The supplier total is subtracted as stored, with no rate applied.
                BigDecimal supplierTotal = orderChange.getSupplierTotal();

                // Continuing the example with a supplier total of 900, a payment cost of 30 USD
                // (rate 1) and a risk-control cost of 5 EUR (5.5 USD): 1100 - 900 - 30 - 5.5 =
                // 164.5, stored with currency USD.
                BigDecimal expectedEarning = userGeneralTotalToUsd.subtract(supplierTotal).subtract(paymentCostToUsd).subtract(riskControlCostToUsd);

                String exchangeRate = orderChange.getExchangeRate();
                // Adds the rates just used to the order's stored rate map under keys such as
                // "EUR-USD". A pair already in the map is overwritten, and two costs in the same
                // currency share one key.
                JSONObject exchangeRateJsonObject = JSON.parseObject(exchangeRate);
                exchangeRateJsonObject.put(userTotalCurrency + "-USD", userGeneralTotalRate);
                exchangeRateJsonObject.put(paymentCostCurrency + "-USD", paymentCostRate);
                exchangeRateJsonObject.put(riskControlCurrency + "-USD", riskControlCostRate);
                //更新改期产品状态
                orderChangeProductMapper.update(null, new LambdaUpdateWrapper<OrderChangeProduct>()
                        .set(OrderChangeProduct::getOrderStatus, 3)
                        .set(OrderChangeProduct::getUpdateTime, LocalDateTime.now())
                        .set(OrderChangeProduct::getUpdateUser, "Admin")
                        .eq(OrderChangeProduct::getChangeOrderNo, changeOrderNo)
                );

                //更新改期供应商产品状态
                orderChangeProductSupplierMapper.update(null, new LambdaUpdateWrapper<OrderChangeProductSupplier>()
                        .set(OrderChangeProductSupplier::getOrderStatus, 3)
                        .set(OrderChangeProductSupplier::getUpdateTime, LocalDateTime.now())
                        .set(OrderChangeProductSupplier::getUpdateUser, "Admin")
                        .eq(OrderChangeProductSupplier::getChangeOrderNo, changeOrderNo)
                );

                //更新改期订单状态
                orderChangeMapper.update(null, new LambdaUpdateWrapper<OrderChange>()
                        .set(OrderChange::getPaymentCost, paymentCostBigDecimal)
                        .set(OrderChange::getPaymentCostCurrency, paymentCostCurrency)
                        .set(OrderChange::getGateWayType, gateWayType)
                        .set(OrderChange::getPayableToRiskControl, riskControlBigDecimal)
                        .set(OrderChange::getPayableToRiskControlCurrency, riskControlCurrency)
                        .set(OrderChange::getPaymentOrderNo, paymentNo)
                        .set(OrderChange::getExpectedEarning, expectedEarning)
                        .set(OrderChange::getExpectedEarningCurrency, "USD")
                        .set(OrderChange::getExchangeRate, exchangeRateJsonObject.toJSONString())
                        .set(OrderChange::getOrderStatus, 3)
                        .set(OrderChange::getStatusUpdateTime, LocalDateTime.now())
                        .set(OrderChange::getUpdateTime, LocalDateTime.now())
                        .set(OrderChange::getUpdateUser, "Admin")
                        .eq(OrderChange::getChangeOrderNo, changeOrderNo)
                        .eq(OrderChange::getIsLogicDelete, 0)
                );

                //更新广告订单状态
                orderAdService.update(new LambdaUpdateWrapper<OrderAd>()
                        .set(OrderAd::getPaymentStatus, 1)
                        .set(OrderAd::getTransactionId, paymentNotification.getTransactionId())
                        .set(OrderAd::getPaymentNo, paymentNotification.getBillNo())
                        .set(OrderAd::getPayTime, paymentNotification.getTimestamp())
                        .eq(OrderAd::getAdOrderNo, orderNo)
                );

                //消息发送钉钉
             String text = "【改期支付成功】改期订单号为" + changeOrderNo + "，请帮客人操作改期。";

              // The notice goes out before the commit in finally. If sending throws, all updates
              // above roll back and the message is retried, which can send the notice again.
              dingNoticeDomain.sendChangeMessageText(text);

            }else {
                //更新广告的支付状态
                orderAdService.update(new LambdaUpdateWrapper<OrderAd>()
                        .set(OrderAd::getPaymentStatus, 2)
                        .eq(OrderAd::getAdOrderNo, orderNo)
                );
            }


        } catch (Exception e) {
            // Every failure lands here, including a bad cast, an unparsable amount or a failed
            // rate lookup. What this run wrote is rolled back and the message is redelivered.
            transactionManager.rollback(transaction);
            // Logs the failure with its stack trace before asking for redelivery.
            logger.error("ChangeOrderConsumer 支付回调消费出错，出错信息： {}",e.getMessage(), e);
            return MQConsumeStatus.LATER;
        } finally {
            // After a rollback in the catch block the transaction is already completed, so only a
            // successful or early-returning run is committed here.
            if (!transaction.isCompleted()) {
                transactionManager.commit(transaction);
            }
        }
        // Reached only after the PAID or the non-paid branch has finished without an exception.
        return MQConsumeStatus.SUCCESS;
    }

    @Override
    public TopicTagAssemble getTopicAndTagExpress() {
        // Subscribes to the changeOrder topic filtered by the changeOrderMsg tag.
        TopicTagAssemble ttAssemble = new TopicTagAssemble();
        ttAssemble.setTopic("changeOrder");
        ttAssemble.setTag("changeOrderMsg");
        return ttAssemble;
    }

    @Override
    public void handleMQException(GeneralMessage msg) {
        logger.error("msg {}", msg);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Copies the injected settings onto the base consumer and only then calls super.init(), so
     * they are in place before it runs.
     */
    @Override
    public void init() {
        setNamesrvAddr(namesrvAddr);
        setInstanceName(demoConsumerInstanceName);
        setPullIntervalInMillis(pullIntervalInMillis);
        setConsumeThreadMin(consumeThreadMin);
        setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
