/*
 * Closes an unpaid flight order when its message arrives on the unpaid-order topic. onMessage
 * treats the whole message body as the business number and loads the matching OrderBizAir row.
 * Only while that row's status still equals the UNPAID text does it set ORDER_CLOSED on that row
 * and on the OrderGeneral row with the same order number.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.BookingStatusEnum;
import com.pribedor.flight.reservation.service.PackageBookingService;

import java.time.LocalDateTime;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RocketMQMessageListener(topic = "Topic_Order_Unpaid", consumerGroup = "reservation-consumer")
public class OrderConsumer implements RocketMQListener<String> {

    private Logger logger = LoggerFactory.getLogger(OrderConsumer.class);

    @Autowired
    private PackageBookingService packageBookingService;
    @Autowired
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void onMessage(String message) {
        logger.info("OrderConsumer consumer time:{} msg is {} ",LocalDateTime.now(),message);

        String bizNo = message;
        // 查询当前订单状态
        OrderBizAir one = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getBizNo, bizNo).one();
        // An unknown business number returns normally without updating anything, so the message
        // counts as consumed and is not retried.
        if(one == null){
            return;
        }
        // Any other status, such as one set after payment, leaves both rows untouched, so a
        // repeated message for an already closed order changes nothing.
        if(StringUtils.equals(one.getOrderStatus(),BookingStatusEnum.UNPAID.getMsg())){
            iOrderBizAirService.lambdaUpdate().set(OrderBizAir::getOrderStatus,BookingStatusEnum.ORDER_CLOSED.getCode()).eq(OrderBizAir::getBizNo, bizNo).update();
            iOrderGeneralService.lambdaUpdate().set(OrderGeneral::getOrderStatus,BookingStatusEnum.ORDER_CLOSED.getCode()).eq(OrderGeneral::getOrderNo, one.getOrderNo()).update();
        }
    }
}
