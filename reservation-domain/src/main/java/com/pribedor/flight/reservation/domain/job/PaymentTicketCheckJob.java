/*
 * Finds general orders still in payment-success state whose pay time falls between 48 hours and 30
 * seconds before the run. Their order numbers and pay times are sent as one batch to the notice
 * domain. Nothing is sent when no order matches.
 */
package com.pribedor.flight.reservation.domain.job;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.pribedor.flight.reservation.domain.DingNoticeDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 超时未出票定时任务：
 * 支付成功后仍未出票的订单发送钉钉提醒
 */
@Component
public class PaymentTicketCheckJob {

    private static final Logger log = LoggerFactory.getLogger(PaymentTicketCheckJob.class);


    @Autowired
    private IOrderGeneralService orderGeneralService;
    @Autowired
    private DingNoticeDomain dingNoticeDomain;

    @XxlJob(value = "paymentTicketCheckJob")
    private void paymentTicketCheckJob() {
        //● 支付成功时间在48h内的Status为“Payment Success”的订单
        LocalDateTime now = LocalDateTime.now();
        log.info("paymentTicketCheckJob start now:{}",now);
        // Both bounds derive from the same now value. A run at 12:00:00 covers pay times from
        // 12:00:00 two days earlier through 11:59:30, with both ends inclusive.
        List<OrderGeneral> paidOrders = orderGeneralService.lambdaQuery()
                .eq(OrderGeneral::getOrderStatus, OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode())
                .ge(OrderGeneral::getPayTime, now.minusHours(48))
                //小于当前时间的30秒前
                .le(OrderGeneral::getPayTime, now.minusSeconds(30))
                .list();
        if (CollectionUtils.isEmpty(paidOrders)) {
            log.info("当前时间：{}，没有支付成功状态的订单",now);
            return;
        }
        //构建orderNo，payTime的list
        List<JSONObject> paidOrderNos = paidOrders.stream().map(i -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payTime", i.getPayTime());
            jsonObject.put("orderNo", i.getOrderNo());
            return jsonObject;
        }).collect(Collectors.toList());
        // 发送钉钉消息提醒
        dingNoticeDomain.sendTicketCheckMessage(paidOrderNos);
        log.info("paymentTicketCheckJob end now:{}",LocalDateTime.now());
    }


}
