/*
 * Consumes ticket-result messages from the GH_Ticket_New_Result topic in orderly mode. Each JSON
 * string becomes a TicketStateUpdateNewRequest and goes to ticketReservationDomain.notifyTicket.
 * Only a SUCCESS result leads further: the code re-reads the supplier row, then the product order,
 * and branches on the product order's current status. ISSUED sends a site-specific
 * OrderStatusTemplateRequest to emailProducer, and ISSUANCE_FAILURE calls orderTicketJobTask with
 * the supplier order number. Errors in that follow-up are logged and not rethrown.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.domain.OrderPaySuccessDingNoticeDomain;
import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.TicketResultEnum;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.notification.model.OrderStatusTemplateRequest;
import com.pribedor.notification.model.enums.SiteType;

import java.time.LocalDateTime;

import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 机票回调通知消息队列消费者
 * <p>
 * 该类实现了RocketMQListener接口，用于消费来自GH_Ticket_New_Result主题的消息。
 * 处理新版GH系统票据的出票结果回调通知，更新票据状态并触发后续业务流程。
 */
@Component
@RocketMQMessageListener(
    topic = "GH_Ticket_New_Result",
    consumerGroup = "Topic_GH_Ticket_New_Result_group",
    consumeMode = ConsumeMode.ORDERLY
)
public class TicketCallbackNewConsumer implements RocketMQListener<String> {
    /**
     * Static logger used only by the failure-notice log line; every other log line in onMessage
     * goes through the instance logger field.
     */
    private static final Logger log = LoggerFactory.getLogger(TicketCallbackNewConsumer.class);

    // 日志记录器，用于记录消费日志
    private Logger logger = LoggerFactory.getLogger(TicketCallbackNewConsumer.class);

    // 机票预订领域服务，处理出票的核心业务逻辑
    @Autowired
    private TicketReservationDomain ticketReservationDomain;

    // 邮件生产者，用于发送出票成功的通知邮件
    @Autowired
    private EmailProducer emailProducer;

    // 商户订单服务，获取商户订单信息以便发送通知邮件
    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    // 订单支付成功钉钉通知服务，用于发送钉钉通知
    @Autowired
    private OrderPaySuccessDingNoticeDomain orderPaySuccessDingNoticeDomain;

    /**
     * Queried twice per successful message: by biz supplier number to reach the biz number, and by
     * order number to fetch the supplier order number for the failure notice.
     */
    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;


    /**
     * 消费消息事件
     * 该方法是RocketMQListener接口的实现，用于处理接收到的消息。
     * 按顺序消费（ConsumeMode.ORDERLY）。
     * @param message 从MQ队列接收到的消息字符串，包含票据状态更新信息
     */
    @Override
    public void onMessage(String message) {
        logger.info("TicketCallbackNewConsumer consumer time:{} msg is {} ", LocalDateTime.now(), message);
        // 将接收到的消息字符串解析为TicketStateUpdateNewRequest对象
        TicketStateUpdateNewRequest ticketStateUpdateRequest = JSON.parseObject(message, TicketStateUpdateNewRequest.class);
        // Parsing and notifyTicket sit outside the try, so a malformed message or a failure there
        // propagates to the listener container; any result other than SUCCESS ends processing with
        // no notice.
        if (TicketResultEnum.SUCCESS == ticketReservationDomain.notifyTicket(ticketStateUpdateRequest)) {
            try {
                // 发邮件前获取最新的产品订单状态
                OrderBizAirSupplier bizAirSupplier = orderBizAirSupplierService.lambdaQuery()
                        .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo())
                        .one();
                // The product order is reached through the supplier row's biz number; if no
                // supplier row matches the reference order number, bizAirSupplier is null and the
                // resulting exception lands in the catch below.
                OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery()
                        .eq(OrderBizAir::getBizNo, bizAirSupplier.getBizNo()).one();

                // For an entity object, isEmpty is true only when it is null, so a missing product
                // order skips both notices.
                if(!ObjectUtils.isEmpty(orderBizAir)){
                    if(OrderStatusEnum.fromProductOrderCode(orderBizAir.getOrderStatus()) == OrderStatusEnum.ISSUED){
                        SiteType siteType = SiteType.SKY_TOURS;
                        String brand = orderBizAir.getBrand();
                        String market = orderBizAir.getMarket();
                        // Comparisons are case-insensitive and null-safe: brand "IwoFly" with
                        // market "CN" gives IWOFLYCN, brand "iwofly" with market "us" or null
                        // gives IWOFLY, and any other or null brand keeps SKY_TOURS.
                        if("iwofly".equalsIgnoreCase(brand)){
                            if("cn".equalsIgnoreCase(market)){
                                siteType = SiteType.IWOFLYCN;
                            }else{
                                siteType = SiteType.IWOFLY;
                            }
                        }
                        OrderStatusTemplateRequest orderStatusTemplateRequest = new OrderStatusTemplateRequest(
                                siteType, orderBizAir.getOrderNo(), null);
                        emailProducer.sendEmail(orderStatusTemplateRequest);
                    }else if(OrderStatusEnum.fromProductOrderCode(orderBizAir.getOrderStatus()) == OrderStatusEnum.ISSUANCE_FAILURE){
                        // 查找供应商订单号
                        OrderBizAirSupplier orderBizAirSupplier = orderBizAirSupplierService.getOne(new LambdaQueryWrapper<OrderBizAirSupplier>()
                                .eq(OrderBizAirSupplier::getOrderNo, orderBizAir.getOrderNo()));

                        log.info("发送出票失败钉钉通知, orderBizAirSupplier is {}", JSON.toJSONString(orderBizAirSupplier));
                        // Statuses other than ISSUED and ISSUANCE_FAILURE send nothing.
                        orderPaySuccessDingNoticeDomain.orderTicketJobTask(orderBizAir.getOrderNo(), orderBizAirSupplier.getSupplierOrderNo());
                    }
                }
            } catch (Exception e) {
                logger.error("发出票邮件失败", e);
                // The product context is cleared only on this path, and since nothing is rethrown,
                // onMessage returns normally and the message counts as consumed.
                ProductContextHolder.clean();
            }
        }
    }
}
