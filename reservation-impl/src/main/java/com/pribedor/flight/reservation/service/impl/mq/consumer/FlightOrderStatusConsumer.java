/*
 * Subscribes to the "payment" topic with tag flightOrderPayStatus through the framework's
 * concurrent consumer base class, and sends payment-success notifications. doConsume lets
 * FlightOrderStatusDomain update the order status from the message. Only when that yields
 * PAYMENT_SUCCESS does it read the order's brand and market to pick a site type, then queue an
 * email and an SMS. Broker and thread settings come from properties and are applied in init before
 * the base class's init. Any exception turns into LATER.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQRuntimeException;
import com.gloryfares.framework.mq.TopicTagAssemble;
import com.gloryfares.framework.mq.consumer.AbstractMQSyncConsumerConcurrently;
import com.gloryfares.framework.mq.enums.MQConsumeStatus;
import com.pribedor.flight.reservation.domain.FlightOrderStatusDomain;
import com.pribedor.flight.reservation.domain.OrderPaySuccessDingNoticeDomain;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.producer.producer.SmsProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.notification.model.OrderStatusTemplateRequest;
import com.pribedor.notification.model.SmsSendTemplateRequest;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.notification.model.enums.SmsSiteType;
import com.pribedor.notification.model.enums.SmsType;
import com.pribedor.payment.mq.PaymentNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class FlightOrderStatusConsumer extends AbstractMQSyncConsumerConcurrently implements InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(FlightOrderStatusConsumer.class);
    /**
     * The injected settings are read only in init and passed to the base class's setters there.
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
    private EmailProducer emailProducer;
    @Autowired
    private FlightOrderStatusDomain flightOrderStatusDomain;

    @Autowired
    private OrderPaySuccessDingNoticeDomain orderPaySuccessDingNoticeDomain;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private SmsProducer smsProducer;

    /**
     * Construction only logs; the consumer is configured and started in init.
     */
    public FlightOrderStatusConsumer() {
        logger.info("FlightOrderStatusConsumer");
    }

    @Override
    public MQConsumeStatus doConsume(GeneralMessage msg) throws MQRuntimeException {
        try {
            // The status is written before any notification, so a later failure does not undo it;
            // the redelivered message finds the status set and sends the notifications again.
            // The biz value must be a PaymentNotification or the cast throws.
            OrderStatusEnum orderStatusEnum = flightOrderStatusDomain.setStatus(msg);
            PaymentNotification paymentNotification = (PaymentNotification) msg.getBizValue();
            // Every other status returns SUCCESS without any email or SMS.
            if (orderStatusEnum == OrderStatusEnum.PAYMENT_SUCCESS) {
                //发送邮件和短信
                SiteType siteType = SiteType.SKY_TOURS;
                SmsSiteType smsSiteType = SmsSiteType.SKY_TOURS_SMS;
                // getOne returns null when no order matches; getBrand then throws and the message
                // comes back as LATER.
                OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                        .eq(OrderGeneral::getOrderNo, paymentNotification.getOrderNo()));
                String brand = orderGeneral.getBrand();
                String market = orderGeneral.getMarket();
                // Both checks ignore case: brand "IWOFLY" with market "CN" picks IWOFLYCN, while
                // market "us" or a null market picks IWOFLY.
                if("iwofly".equalsIgnoreCase(brand)){
                    if ("cn".equalsIgnoreCase(market)){
                        siteType = SiteType.IWOFLYCN;
                        smsSiteType = SmsSiteType.IWOFLY_CN_SMS;
                    }else{
                        siteType = SiteType.IWOFLY;
                        smsSiteType = SmsSiteType.IWOFLY_SMS;
                    }
                }
                OrderStatusTemplateRequest orderStatusTemplateRequest = new OrderStatusTemplateRequest(siteType, paymentNotification.getOrderNo(), null);
                // The email is queued before the SMS, so if sendEmail throws, this attempt queues
                // no SMS.
                emailProducer.sendEmail(orderStatusTemplateRequest);
                smsProducer.sendSms(new SmsSendTemplateRequest(smsSiteType,paymentNotification.getOrderNo(),SmsType.PAYMENT_SUCCESS));
            }
            return MQConsumeStatus.SUCCESS;
        } catch (Exception e) {
            logger.error("FlightOrderStatusConsumer类,doConsume失败,traceId:{}", ProductContextHolder.getProductContext().getTraceId(), e);
            // A failed message is handed back, so the broker redelivers it.
            return MQConsumeStatus.LATER;
        }

    }

    /**
     * The subscription is a fixed topic and tag. The base class uses it to choose which messages
     * reach doConsume.
     */
    @Override
    public TopicTagAssemble getTopicAndTagExpress() {
        TopicTagAssemble ttAssemble = new TopicTagAssemble();
        ttAssemble.setTopic("payment");
        ttAssemble.setTag("flightOrderPayStatus");
        return ttAssemble;
    }

    /**
     * Only logs the message and trace id; no status is changed here.
     */
    @Override
    public void handleMQException(GeneralMessage msg) {
        logger.error("FlightOrderStatusConsumer类,msg {},traceId:{}", msg, ProductContextHolder.getProductContext().getTraceId());
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }

    /**
     * The setters must run before super.init so that the base class starts with these values.
     */
    public void init() {
        setNamesrvAddr(namesrvAddr);
        setInstanceName(demoConsumerInstanceName);
        setPullIntervalInMillis(pullIntervalInMillis);
        setConsumeThreadMin(consumeThreadMin);
        setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        super.init();
    }


    /**
     * Shutdown is left to the base class.
     */
    public void destroy() {
        super.destroy();
    }
}
