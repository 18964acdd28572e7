/*
 * Applies baggage issuance results that arrive as JSON strings on topic "GH_Baggage_Result". Each
 * message names a merchant baggage order and a provider order number, and both must match one
 * MerchantBaggageOrder row. The baggage order linked to that row is then set to ISSUED with the
 * current time, or to ISSUANCE_FAILURE. Messages that cannot be matched are logged and
 * acknowledged; processing errors are rethrown so the message is consumed again.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantBaggageOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.BaggageDomainRepository;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.gh.BaggageStatusUpdateRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Resource;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RocketMQMessageListener(topic = "GH_Baggage_Result", consumerGroup = "Topic_GH_Baggage_Result_group", consumeMode = ConsumeMode.ORDERLY, maxReconsumeTimes = 16)
public class BaggageOrderCallBackConsumer implements RocketMQListener<String> {

    private Logger logger = LoggerFactory.getLogger(BaggageOrderCallBackConsumer.class);
    @Resource
    private BaggageDomainRepository checkedBaggageDomainRepository;

    @Resource
    private MerchantBaggageOrderMapper merchantBaggageOrderMapper;

    /**
     * Issued times are written as text in year-month-day hour:minute:second form, taken from the
     * consumer's local clock rather than from the message.
     */
    private final static DateTimeFormatter ISSUED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onMessage(String message) {
        logger.info("BaggageOrderCallBackConsumer类, consumer time:{} msg is {} ,traceId:{}", LocalDateTime.now(), message, ProductContextHolder.getProductContext().getTraceId());
        try {
            BaggageStatusUpdateRequest baggageStatusUpdateRequest = JSON.parseObject(message, BaggageStatusUpdateRequest.class);
            // A payload that parses to null is logged and returns normally, so it is acknowledged
            // and not retried.
            if (baggageStatusUpdateRequest == null) {
                logger.error("BaggageOrderCallBackConsumer类, consumer error, message is null,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                return;
            }
            String status = baggageStatusUpdateRequest.getStatus();
            String merchantBaggageOrderNo = baggageStatusUpdateRequest.getOrderNumber();
            String providerOrderNo = baggageStatusUpdateRequest.getAuxOrderNo();
            // Matching on both numbers means an update that names the wrong provider order finds
            // no row.
            MerchantBaggageOrder merchantBaggageOrder = merchantBaggageOrderMapper.selectOne(new LambdaQueryWrapper<MerchantBaggageOrder>()
                    .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantBaggageOrderNo)
                    .eq(MerchantBaggageOrder::getProviderOrderNo, providerOrderNo));
            // A missing row is acknowledged without retry, so an update that arrives before its
            // row exists is lost.
            if (merchantBaggageOrder == null) {
                logger.error("BaggageOrderCallBackConsumer类,merchantBaggageOrder is null ,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
                return;
            }
            // Both "Success" and "1" count as issued, compared case-sensitively. Any status other
            // than these and "Failure" changes nothing and is still acknowledged.
            if (("Success").equals(status) || ("1").equals(status)) {
                String issuedTime = LocalDateTime.now().format(ISSUED_FORMATTER);
                checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageOrder.getBaggageOrderNo(), OrderStatusEnum.ISSUED, baggageStatusUpdateRequest.getAuxOrderNo(), issuedTime);
            } else if (("Failure").equals(status)) {
                // A failure records the provider order number but passes null for the issued time.
                checkedBaggageDomainRepository.alterBaggageOrder(merchantBaggageOrder.getBaggageOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, baggageStatusUpdateRequest.getAuxOrderNo(), null);
            }
        } catch (Exception e) {
            // Rethrowing after logging means a failed update does not return normally, so the
            // orderly listener suspends and retries the message.
            logger.error("BaggageOrderCallBackConsumer consumer error:{},traceId:{}", e, ProductContextHolder.getProductContext().getTraceId());
            // Rethrowing after logging means a failed update does not return normally, so the
            // orderly listener suspends the queue and retries the message.
            throw new RuntimeException(e);
        }
    }
}
