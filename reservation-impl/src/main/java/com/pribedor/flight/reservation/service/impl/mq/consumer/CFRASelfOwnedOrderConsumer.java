/*
 * Handles payment notifications on the self-owned order topic that carry the CFAR tag, and marks
 * the matching self-owned insurance orders as issued. After-sale notifications are logged and
 * acknowledged without any change. For other notifications it loads the insurance orders for the
 * notification's order number that belong to the self-owned provider, are in payment-success
 * status and are not logically deleted. Each one is then passed to
 * insuranceDomainRepository.alterInsuranceOrder with the ISSUED status. A retry flag decides
 * whether a failure is rethrown for redelivery or swallowed.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.InsuranceDomainRepository;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.gateway.api.fight.meta.utils.GsonUtils;
import com.pribedor.payment.mq.PaymentNotification;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * selectorExpression limits delivery to messages tagged CFAR. ORDERLY mode consumes messages from
 * a queue one at a time. Rethrown exceptions lead to a retry, up to 16 times.
 */
@Component
@RocketMQMessageListener(topic = "Topic_Order_Self_Owned",selectorExpression = "CFAR", consumerGroup = "CFAR-reservation-order-consumer", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class CFRASelfOwnedOrderConsumer implements RocketMQListener<PaymentNotification> {

    private static final Logger log = LoggerFactory.getLogger(CFRASelfOwnedOrderConsumer.class);

    /**
     * Every log line in this class goes through this logger via LogUtil, which uses {0}-style
     * placeholders.
     */
    protected final CommonLogger commonLogger = CommonLoggerFactory.getLogger(getClass());
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;
    @Resource
    private InsuranceDomainRepository insuranceDomainRepository;

    @Override
    public void onMessage(PaymentNotification paymentNotification) {
        // Stays false while the message is only being logged and checked for after-sale, so
        // failures at that stage end without redelivery.
        boolean retryable = false;
        try {
            LogUtil.info(commonLogger, "Topic_Order_Self_Owned consumer msg is {0}", GsonUtils.toJson(paymentNotification));
            // Returning normally acknowledges after-sale messages, so they are not redelivered.
            if(paymentNotification.getAfterSale()){
                LogUtil.info(commonLogger, "CFAR_Self-Owned after sale no processing!");
                return;
            }
            // From this point on, any failure in loading or issuing orders is rethrown.
            retryable = true;
            // Filters on order number, self-owned provider type, payment-success status and
            // logicalDelete = 0.
            List<MerchantInsuranceOrder> merchantInsuranceOrders = merchantInsuranceOrderMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceOrder>()
                    .eq(MerchantInsuranceOrder::getOrderNo, paymentNotification.getOrderNo())
                    .eq(MerchantInsuranceOrder::getProvider, InsuranceProviderEnum.Self_owned.getType())
                    .eq(MerchantInsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                    .eq(MerchantInsuranceOrder::getLogicalDelete, 0));
            // With no matching orders, the message is acknowledged without any change.
            if(!CollectionUtils.isEmpty(merchantInsuranceOrders)){
                merchantInsuranceOrders.forEach(r->{
                    // Orders are issued one at a time. An exception stops the loop, and the
                    // remaining orders are issued when the message is redelivered.
                    insuranceDomainRepository.alterInsuranceOrder(r.getOrderNo(),r.getInsuranceOrderNo(),OrderStatusEnum.ISSUED,null,null,null,InsuranceProviderEnum.Self_owned.getType());
                });
            }
        } catch (Exception e) {
            // Errors are logged at warn level. Failures while loading or issuing orders are
            // rethrown so the message is redelivered; earlier failures are swallowed.
            LogUtil.warn(e,commonLogger, "Topic_Order_Self_Owned consumer msg is {0},err:{1}", GsonUtils.toJson(paymentNotification),e.getMessage());
            // For example, an exception thrown while loading the orders arrives here with
            // retryable true and is rethrown. An exception from the after-sale check arrives with
            // retryable false and is only logged.
            if (retryable) {
                throw new RuntimeException(e);
            }

        }

    }
}
