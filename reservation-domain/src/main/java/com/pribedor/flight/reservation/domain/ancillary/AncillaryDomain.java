/*
 * Handles ancillary order status: reads order, payment and real-time data through the repository,
 * checks and stores status changes, and sends payment notifications to RocketMQ topics.
 * alterAncillaryOrderStatus first asks the repository whether the change is allowed. It then
 * stores the new status, except for ISSUED. The notification in the request is sent to a set of
 * topics chosen by the status and the after-sale flag. switchMerchantCheckInOrderStatus updates
 * the status and update time of one merchant check-in seat order through the MyBatis-Plus-style
 * lambdaUpdate chain.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.AncillaryOrderRealTimeReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.SwitchMerchantOrderStatusReq;
import com.pribedor.flight.reservation.model.resp.AncillaryOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderPayInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderRealTimeInfo;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.payment.mq.PaymentNotification;

import java.time.LocalDateTime;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AncillaryDomain {

    /**
     * Used for the status check, for status writes and for every read in this class.
     */
    @Resource
    private AncillaryDomainRepository ancillaryDomainRepository;
    @Autowired
    private RocketMQTemplate rocketMQTemplate;
    @DubboReference(check = false, version = "1.0.0")
    protected DingDingService dingDingService;
    /**
     * Topic names passed as destinations to RocketMQTemplate.send; each topic receives the same
     * notification payload.
     */
    private static final String BaggageTopic = "Topic_Order_Baggage";
    private static final String CheckInSeatTopic = "Topic_Order_CheckInSeat";
    private static final String KoalaTopic = "Topic_Order_Koala";
    private static final String AirHelpTopic = "Topic_Order_AirHelp";
    private static final String InsuranceTopic = "Topic_Order_Insurance";
    private static final String TripAddTopic = "Topic_Order_TripAdd";
    /**
     * Public, unlike the other topics; at its use it gets the suffix ":CFAR", which
     * RocketMQTemplate reads as topic plus tag.
     */
    public static final String SelfOwnedTopic = "Topic_Order_Self_Owned";
    private static final String TripaddBRBTopic = "Topic_Order_TripAdd_BRB";
    private static final String TripaddVLGTopic = "Topic_Order_TripAdd_VLG";
    private static final String TripaddESIMTopic = "Topic_Order_TripAdd_ESIM";
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;

    /**
     * Builds a notification that carries only the order number, with after-sale set to false, and
     * sends it to InsuranceTopic alone. The order's status is neither checked nor stored here.
     */
    public void testHepstar(String orderNo) {
        PaymentNotification paymentNotification = PaymentNotification.create(orderNo, null, null, null, null, null);
        paymentNotification.setAfterSale(Boolean.FALSE);

        Message<PaymentNotification> messageInsurance = MessageBuilder.withPayload(paymentNotification).build();
        log.info("rocketMQ hepstar send topic:{}, message:{}", JSON.toJSONString(InsuranceTopic), JSON.toJSONString(messageInsurance));
        rocketMQTemplate.send(InsuranceTopic, messageInsurance);
    }

    /**
     * Passes the request straight to the repository, so whatever status rules apply live there.
     */
    public AncillaryOrder getAncillaryOrder(AncillaryOrderReq ancillaryOrderReq) {
        return ancillaryDomainRepository.getAncillaryOrderStatus(ancillaryOrderReq);
    }

    /**
     * Exceptions are logged and rethrown to the caller as a RuntimeException. Sends are not
     * transactional, so a failure partway leaves earlier topics sent and later ones unsent.
     */
    public void alterAncillaryOrderStatus(AncillaryOrderReq ancillaryOrderReq) {
        try {
            log.info("AncillaryOrderReq:{}", JSONObject.toJSONString(ancillaryOrderReq));
            // The Boolean is unboxed on the next line, so a null result throws
            // NullPointerException; the catch block turns that into the RuntimeException.
            Boolean checkResult = ancillaryDomainRepository.checkAlterAncillaryOrderStatus(ancillaryOrderReq);
            if (!checkResult) {
                // Status change rejected: notify via DingTalk and stop
                boolean sent = dingDingService.sendMessage(RobotType.ANCILLARY_CALIBRATE, "After the ancillary order received a payment success message, it subsequently received a payment failure notification. orderNo: " + ancillaryOrderReq.getOrderNo() + " , Message: " + JSON.toJSONString(ancillaryOrderReq));
                log.info("AncillaryOrderReq:{} alterStatus result :{}, dingding sent result: {}", JSONObject.toJSONString(ancillaryOrderReq), checkResult, sent);
                return;
            }
            // ISSUED is not written through the repository here; for that status the method only
            // sends messages. Every other accepted status is stored before any message is sent.
            if (OrderStatusEnum.ISSUED != ancillaryOrderReq.getStatus()) {
                ancillaryDomainRepository.alterAncillaryOrderStatus(ancillaryOrderReq);
            }
            // Statuses other than PAYMENT_SUCCESS and ISSUED end after this log line, stored but
            // with nothing sent.
            log.info("rocketMQ send start:{}, time:{}", JSONObject.toJSONString(ancillaryOrderReq.getPaymentNotification()), JSONObject.toJSONString(LocalDateTime.now()));
            //send rocket
            if(OrderStatusEnum.PAYMENT_SUCCESS == ancillaryOrderReq.getStatus()) {
                log.info("ancillary payment to provider:{}", ancillaryOrderReq.getOrderNo());
                // One Message built from the request's own PaymentNotification is reused for every
                // send in this branch, so all topics get the same payload.
                Message<PaymentNotification> message = MessageBuilder.withPayload(ancillaryOrderReq.getPaymentNotification()).build();

                log.info("rocketMQ baggage send topic:{}, message:{}", BaggageTopic, JSON.toJSONString(message));
                rocketMQTemplate.send(BaggageTopic, message);


                log.info("rocketMQ checkInSeat send topic:{}, message:{}", CheckInSeatTopic, JSON.toJSONString(message));
                rocketMQTemplate.send(CheckInSeatTopic, message);

                log.info("rocketMQ tripAdd send topic:{}, message:{}", TripAddTopic, JSONObject.toJSONString(message));
                rocketMQTemplate.send(TripAddTopic, message);

                // The after-sale flag only widens the PAYMENT_SUCCESS fan-out; the ISSUED branch
                // ignores it.
                if (ancillaryOrderReq.isAfterSale()) {
                    log.info("ancillary afterSale to provider:{}", ancillaryOrderReq.getOrderNo());
                    log.info("rocketMQ tripAdd BRB send topic:{}, message:{}", TripaddBRBTopic, JSONObject.toJSONString(message));
                    rocketMQTemplate.send(TripaddBRBTopic, message);
                    log.info("rocketMQ tripAdd VLG send topic:{}, message:{}", TripaddVLGTopic, JSONObject.toJSONString(message));
                    rocketMQTemplate.send(TripaddVLGTopic, message);
                    log.info("rocketMQ koala send topic:{}, message:{}", KoalaTopic, JSON.toJSONString(message));
                    rocketMQTemplate.send(KoalaTopic, message);
                    rocketMQTemplate.send(AirHelpTopic, message);
                    log.info("rocketMQ airHelp send topic:{}, message:{}", AirHelpTopic, JSON.toJSONString(message));
                    log.info("rocketMQ eSIM send topic:{}, message:{}", TripaddESIMTopic, JSON.toJSONString(message));
                    rocketMQTemplate.send(TripaddESIMTopic, message);
                }
            } else if(OrderStatusEnum.ISSUED == ancillaryOrderReq.getStatus()){
                log.info("ancillary issued to provider:{}", ancillaryOrderReq.getOrderNo());
                Message<PaymentNotification> message = MessageBuilder.withPayload(ancillaryOrderReq.getPaymentNotification()).build();
                log.info("rocketMQ koala send topic:{}, message:{}", KoalaTopic, JSON.toJSONString(message));
                rocketMQTemplate.send(KoalaTopic, message);
                log.info("rocketMQ hepstar send topic:{}, message:{}", InsuranceTopic, JSON.toJSONString(message));
                rocketMQTemplate.send(InsuranceTopic, message);
                // The destination becomes "Topic_Order_Self_Owned:CFAR", so consumers filtering on
                // tag CFAR receive it.
                rocketMQTemplate.send(SelfOwnedTopic + ":" + "CFAR", message);
                log.info("rocketMQ tripAdd BRB send topic:{}, message:{}", TripaddBRBTopic, JSONObject.toJSONString(message));
                rocketMQTemplate.send(TripaddBRBTopic, message);
                log.info("rocketMQ tripAdd VLG send topic:{}, message:{}", TripaddVLGTopic, JSONObject.toJSONString(message));
                rocketMQTemplate.send(TripaddVLGTopic, message);
                log.info("rocketMQ tripAdd eSIM send topic:{}, message:{}", TripaddESIMTopic, JSONObject.toJSONString(message));
                rocketMQTemplate.send(TripaddESIMTopic, message);
            }
        } catch (Exception e) {
            // Also catches failures from the check, the repository write and the dingDingService
            // call, not only send errors, so every failure reaches the caller the same way.
            log.error("rocketMQ send error:{}", e.getMessage(), e);
            throw new RuntimeException("alter ancillary order status failed, orderNo: " + ancillaryOrderReq.getOrderNo(), e);
        }
    }

    public AncillaryOrderPayInfo getAncillaryOrderPayInfo(String ancillaryOrderNo) {
        return ancillaryDomainRepository.getAncillaryOrderPayInfo(ancillaryOrderNo);
    }

    /**
     * The lambda implements SwitchMerchantOrderStatusService in place. It sets the stored status
     * to the integer form of the status's supplier order code and stamps the current time. It
     * matches rows on the merchant check-in seat order number.
     */
    public Boolean switchMerchantCheckInOrderStatus(SwitchMerchantOrderStatusReq switchMerchantOrderStatusReq) {
        SwitchMerchantOrderStatusService switchMerchantOrderStatusService =
                input -> merchantCheckinSeatOrderService.lambdaUpdate()
                        .set(MerchantCheckinSeatOrder::getStatus, Integer.valueOf(input.getStatus().getSupplierOrderCode()))
                        .set(MerchantCheckinSeatOrder::getUpdateTime, LocalDateTime.now())
                        .eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, input.getAncillaryMerchantOrderNo())
                        .update();

        // The returned Boolean comes from the service's switchMerchantOrderStatus method, which
        // receives the request and calls the lambda above.
        return switchMerchantOrderStatusService.switchMerchantOrderStatus(switchMerchantOrderStatusReq);
    }

    /**
     * Passes the request straight to the repository; nothing is cached or changed here.
     */
    public AncillaryOrderRealTimeInfo realTimeAncillaryOrder(AncillaryOrderRealTimeReq ancillaryOrderRealTimeReq) {
        return ancillaryDomainRepository.realTimeAncillaryOrder(ancillaryOrderRealTimeReq);
    }
}
