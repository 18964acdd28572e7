/*
 * Finds supplier-side orders in issuing state and joins each to its general order to get the pay
 * time. A message is sent for every order whose issuing time is older than a configurable number
 * of hours. The join copies the general order's pay time into the supplier entity's payTime field,
 * which the message text then prints. Each order is sent on its own, so a failed send is logged
 * and the loop moves on to the next order.
 */
package com.pribedor.flight.reservation.domain.job;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.pribedor.flight.reservation.domain.DingNoticeDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 超时未出票定时任务
 * 超过配置时间(默认24h)未出票 发送钉钉消息
 */
@Component
public class TicketCheckJob {

    private static final Logger log = LoggerFactory.getLogger(TicketCheckJob.class);


    @Autowired
    private IOrderGeneralService orderGeneralService;
    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;
    @Autowired
    private DingNoticeDomain dingNoticeDomain;

    /**
     * With check = false, startup does not require the remote provider to be reachable. A missing
     * provider then surfaces as an exception at send time, which is caught per order.
     */
    @DubboReference(version = "1.0.0", check = false)
    private DingDingService dingDingService;

    /**
     * 配置超过多少小时未出票则发钉钉提醒，默认24小时
     */
    @Value("${job.TicketCheckJob.timeBefore:24}")
    private Long timeBefore;

    @XxlJob(value = "ticketCheckJob")
    private void ticketCheckJob() {
        LocalDateTime now = LocalDateTime.now();
        log.info("ticketCheckJob start now:{}",now);

        // 当前为Issuing状态的订单没有支付时间，这里需要关联general订单取支付时间进行处理
        List<OrderBizAirSupplier> issingOrders = orderBizAirSupplierService.selectJoinList(OrderBizAirSupplier.class,
                new MPJLambdaWrapper<OrderBizAirSupplier>()
                        .eq(OrderBizAirSupplier::getOrderStatus, OrderStatusEnum.ISSUING.getSupplierOrderCode())
                        .selectAll(OrderBizAirSupplier.class)
                        .selectAs(OrderGeneral::getPayTime, OrderBizAirSupplier::getPayTime)
                        .innerJoin(OrderGeneral.class, OrderGeneral::getOrderNo, OrderBizAirSupplier::getOrderNo)
        );

        if (CollectionUtils.isEmpty(issingOrders)) {
            log.info("ticketCheckJob 当前时间：{}，没有Issuing状态的订单",now);
            return;
        }

        // 出票中时间是否早于 当前时间-timeBefore (是:发钉钉,否:不发钉钉)
        LocalDateTime issuing24H = now.minusHours(timeBefore);
        // 找出超时的订单
        List<OrderBizAirSupplier> issingOrdersOut24H = issingOrders.stream().filter(orderBizAirSupplier -> {
            // 出票中时间
            if (null != orderBizAirSupplier.getIssuingTime()
                    // 超时
                    && orderBizAirSupplier.getIssuingTime().isBefore(issuing24H)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        issingOrdersOut24H.forEach(orderBizAirSupplier -> {

            log.info("ticketCheckJob 支付成功没出票 to dingding orderNo：{}", orderBizAirSupplier.getOrderNo());
            // Stays false when sendMessage throws, so the finally log then shows false for that
            // order.
            boolean b = false;
            try {
                b = dingDingService.sendMessage(RobotType.EMAIL, "Ticket Issuance Timeout for User Order: " + orderBizAirSupplier.getOrderNo() + " —— Payment Success: " + orderBizAirSupplier.getPayTime());
            } catch (Exception e) {
                log.info("ticketCheckJob 支付成功没出票 to dingding error orderNo：{} ", orderBizAirSupplier.getOrderNo(), e);
                // This return only leaves the lambda for the current order. The finally block
                // still logs, and forEach continues with the next order.
                return;
            } finally {
                log.info("ticketCheckJob 支付成功没出票 to dingding res orderNo：{} ,result:{}", orderBizAirSupplier.getOrderNo(), b);
            }

        });

        log.info("ticketCheckJob end now:{}",LocalDateTime.now());
    }

}
