/*
 * Consumes ticket-issuing results from a RocketMQ topic in orderly mode, parses each into a
 * TicketStateUpdateRequest and hands it to TicketReservationDomain.notifyTicket. Only when that
 * returns true does it look up the supplier row by the reference order number, then the booking
 * row by that row's biz number. An issued booking triggers a customer email through EmailProducer.
 * An issuance-failure booking triggers a failure notice through OrderPaySuccessDingNoticeDomain,
 * and other statuses do nothing.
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
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateRequest;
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

@Component @RocketMQMessageListener(topic = "GH_Ticket_Result", consumerGroup =
        "Topic_GH_Ticket_Result_group", consumeMode = ConsumeMode.ORDERLY) public class TicketCallbackConsumer
        implements RocketMQListener<String> {

    private Logger logger = LoggerFactory.getLogger(TicketCallbackConsumer.class);
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(TicketCallbackConsumer.class);

    @Autowired
    private TicketReservationDomain ticketReservationDomain;

    @Autowired
    private EmailProducer emailProducer;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private OrderPaySuccessDingNoticeDomain orderPaySuccessDingNoticeDomain;

    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;

    @Override public void onMessage(String message) {
        logger.info("TicketCallbackConsumer consumer time:{} msg is {} ", LocalDateTime.now(), message);
        TicketStateUpdateRequest ticketStateUpdateRequest =
                JSON.parseObject(message, TicketStateUpdateRequest.class);

        // A false result ends processing here, with no lookup or notification.
        boolean flag = ticketReservationDomain.notifyTicket(ticketStateUpdateRequest);
        if (flag) {
            //出票成功发送邮件
            try {
                OrderBizAirSupplier bizAirSupplier = orderBizAirSupplierService.lambdaQuery()
                        .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo())
                        .one();
                OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getBizNo,
                        bizAirSupplier.getBizNo()).one();
                // Status codes are mapped through OrderStatusEnum.fromProductOrderCode; a missing
                // booking row fails the isEmpty guard in both branches and sends nothing.
                if (!ObjectUtils.isEmpty(orderBizAir) && OrderStatusEnum.fromProductOrderCode(orderBizAir.getOrderStatus())
                        == OrderStatusEnum.ISSUED) {

                    // Same brand and market mapping as the refund email consumer: the default site
                    // type unless the brand matches the checked literal, which then splits by
                    // market.
                    SiteType siteType = SiteType.SKY_TOURS;
                    String brand = orderBizAir.getBrand();
                    String market = orderBizAir.getMarket();
                    if ("iwofly".equalsIgnoreCase(brand)) {
                        if ("cn".equalsIgnoreCase(market)) {
                            siteType = SiteType.IWOFLYCN;
                        } else {
                            siteType = SiteType.IWOFLY;
                        }
                    }
                    OrderStatusTemplateRequest orderStatusTemplateRequest =
                            new OrderStatusTemplateRequest(siteType, orderBizAir.getOrderNo(), null);
                    emailProducer.sendEmail(orderStatusTemplateRequest);
                }else if (!ObjectUtils.isEmpty(orderBizAir) && OrderStatusEnum.fromProductOrderCode(orderBizAir.getOrderStatus())
                        == OrderStatusEnum.ISSUANCE_FAILURE) {
                    // The failure notice needs the supplier order number, so the supplier row is
                    // looked up again by order number; getOne expects a single supplier row for
                    // that order.
                    OrderBizAirSupplier orderBizAirSupplier = orderBizAirSupplierService.getOne(new LambdaQueryWrapper<OrderBizAirSupplier>()
                            .eq(OrderBizAirSupplier::getOrderNo, orderBizAir.getOrderNo()));
                    log.info("发送出票失败钉钉通知, orderBizAirSupplier is {}",JSON.toJSONString(orderBizAirSupplier));
                    orderPaySuccessDingNoticeDomain.orderTicketJobTask(orderBizAir.getOrderNo(), orderBizAirSupplier.getSupplierOrderNo());
                }
            } catch (Exception e) {
                logger.error("发出票邮件失败", e);
                ProductContextHolder.clean();
            }
        }
    }

}
