/*
 * Applies a payment result message to an order by moving its general record, its air-product
 * record and its supplier records to matching status codes inside one transaction. setStatus looks
 * up the three records by the notification's order number and business order number, leaves orders
 * in listed statuses alone, maps the payment status to new codes, then writes all three back. The
 * returned OrderStatusEnum is derived from the general record's status code, so callers see the
 * outcome even when nothing was written.
 */
package com.pribedor.flight.reservation.domain;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.mq.GeneralMessage;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FlightOrderStatusDomain {
    private Logger logger = LoggerFactory.getLogger(FlightOrderStatusDomain.class);

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    /**
     * Runs in one Spring transaction, so if a later updateById throws an unchecked exception, the
     * earlier general-order update is rolled back with it. A missing payload or a missing general
     * order returns PAYMENT_FAILED without any write.
     */
    @Transactional
    public OrderStatusEnum setStatus(GeneralMessage msg) {
        PaymentNotification paymentNotification = (PaymentNotification) msg.getBizValue();
        logger.info("FlightOrderStatusConsumer类,doConsume msg {},traceId:{}", JSON.toJSONString(msg), ProductContextHolder.getProductContext().getTraceId());
        if (paymentNotification == null) {
            logger.error("FlightOrderStatusConsumer类,doConsume msg.getBizValue() is null,traceId:{}", ProductContextHolder.getProductContext().getTraceId());
            return OrderStatusEnum.PAYMENT_FAILED;
        }

        String orderNo = paymentNotification.getOrderNo();
        String bizOrderNo = paymentNotification.getBizOrderNo();
        // The general order is keyed by orderNo, while the air and supplier rows are keyed by
        // bizOrderNo. All three lookups run before the empty check below.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizOrderNo));
        List<OrderBizAirSupplier> orderBizAirSupplierList = iOrderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>().eq(OrderBizAirSupplier::getBizNo, bizOrderNo));

        if (ObjectUtils.isEmpty(orderGeneral)) {
            return OrderStatusEnum.PAYMENT_FAILED;
        }
        logger.info("FlightOrderStatusDomain setStatus，用户订单信息:{}", JSON.toJSONString(orderGeneral));
        // Orders whose general status is any of these five codes are left untouched, and their
        // current status is returned. For example, an order already at ISSUED stays ISSUED when a
        // FAILED notice arrives later, so repeated or late messages cause no writes.
        List<Integer> finalStatusList = new ArrayList<>();
        finalStatusList.add(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUING.getGeneralOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUED.getGeneralOrderCode());
        finalStatusList.add(OrderStatusEnum.CLOSED.getGeneralOrderCode());
        //如果是终态订单就不在处理
        if (finalStatusList.contains(orderGeneral.getOrderStatus())) {
            return OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus());
        }

        PaymentStatus paymentStatus = paymentNotification.getPaymentStatus();
        logger.info("FlightOrderStatusConsumer类,PaymentStatus:{},traceId:{}", paymentStatus.getName(), ProductContextHolder.getProductContext().getTraceId());
        // Payment statuses are compared by name. A PENDING or a FAILED notice sets both the air
        // and the general records to the PAYMENT_FAILED codes, and the supplier rows keep their
        // status.
        if (PaymentStatus.PENDING.getName().equals(paymentStatus.getName())) {
            orderBizAir.setOrderStatus(OrderStatusEnum.PAYMENT_FAILED.getProductOrderCode());
            orderGeneral.setOrderStatus(OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode());
        } else if (PaymentStatus.FAILED.getName().equals(paymentStatus.getName())) {
            // A FAILED notice for an order already cancelled returns CANCELED before any write, so
            // the cancellation is not overwritten.
            if (orderGeneral.getOrderStatus() == OrderStatusEnum.CANCELED.getGeneralOrderCode()) {
                logger.info("订单已经取消,不再更新支付失败状态. orderNo:{}", orderNo);
                return OrderStatusEnum.CANCELED;
            }
            orderBizAir.setOrderStatus(OrderStatusEnum.PAYMENT_FAILED.getProductOrderCode());
            orderGeneral.setOrderStatus(OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode());
        } else if (PaymentStatus.PAID.getName().equals(paymentStatus.getName())) {
            // Only a PAID notice changes supplier rows and pay times; it copies the notification
            // timestamp to both the air record and the general record.
            for (OrderBizAirSupplier bizAirSupplier : orderBizAirSupplierList) {
                bizAirSupplier.setOrderStatus(OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode());
            }
            orderBizAir.setOrderStatus(OrderStatusEnum.PAYMENT_SUCCESS.getProductOrderCode());//已付款
            orderBizAir.setPayTime(paymentNotification.getTimestamp());
            orderGeneral.setOrderStatus(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
            orderGeneral.setPayTime(paymentNotification.getTimestamp());
        }

        // The general order is updated by order_no with only order_status and pay_time set, so its
        // other columns stay as stored. pay_time is written in every branch and carries the value
        // read earlier when no PAID branch ran. A status matching none of the three names rewrites
        // the rows with their current values.
        UpdateWrapper updateWrapper = new UpdateWrapper();
        updateWrapper.eq("order_no", orderGeneral.getOrderNo());
        updateWrapper.set("order_status", orderGeneral.getOrderStatus());
        updateWrapper.set("pay_time", orderGeneral.getPayTime());
        iOrderGeneralService.update(null, updateWrapper);
        iOrderBizAirService.updateById(orderBizAir);
        // Each supplier row is written back by id, one call per row, whether or not it changed.
        for (OrderBizAirSupplier orderBizAirSupplier : orderBizAirSupplierList) {
            iOrderBizAirSupplierService.updateById(orderBizAirSupplier);
        }
        logger.info("FlightOrderStatusConsumer类，this orderGeneral status is {}", orderGeneral.getOrderStatus());
        return OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus());
    }
}
