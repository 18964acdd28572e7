/*
 * Listens on a Kafka topic for refund-order status changes and sends at most one customer email
 * per refund order and email condition. An ordered if-else chain picks a SendEmailCondition from
 * the message's old and new order statuses and refund types. For a successful refund it also reads
 * the refund method and the refund amount. The message is dropped if no condition was chosen, if
 * no refund product row has refund order type 1, or if an email history row already exists for
 * that refund order and condition. Otherwise it fills the template from booking, site and contact
 * data, calls the remote EmailService and saves a send record carrying the result.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderEmailHistoryService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundProductService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderEmailHistory;
import com.pribedor.flight.reservation.entity.OrderRefund;
import com.pribedor.flight.reservation.entity.OrderRefundProduct;
import com.pribedor.flight.reservation.model.enums.RefundOrderStatusEnum;
import com.pribedor.gateway.api.fight.util.DealPriceUtil;
import com.pribedor.notification.model.EmailRecordReq;
import com.pribedor.notification.model.RefundOrderTemplateRequest;
import com.pribedor.notification.model.enums.SendEmailCondition;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.notification.service.EmailService;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class RefundOrderEmailConsumer {

    private static final Logger log = LoggerFactory.getLogger(RefundOrderEmailConsumer.class);

    @DubboReference(version = "1.0.0", check = false)
    private EmailService emailService;

    @Autowired
    private IOrderBizAirService orderBizAirService;

    @Autowired
    private IOrderRefundProductService orderRefundProductService;

    @Autowired
    private IOrderContactService orderContactService;

    @Autowired
    private IOrderEmailHistoryService orderEmailHistoryService;
    @Autowired
    private IOrderRefundService orderRefundService;

    /**
     * Refund type codes treated as voluntary; new_refund_type is matched against them as a string,
     * and a missing type is null, which neither list contains.
     */
    private static List<String> voluntaryList = Arrays.asList("1","6");

    /**
     * Refund type codes treated as involuntary; a type in neither list leaves the flow procedure
     * unset in the branches that check it, which stops processing at the null check below.
     */
    private static List<String> inVoluntaryList = Arrays.asList("2");



    @KafkaListener(topics = "YT-C-RO_EMAIL_TOPIC")
    public void onMessage(ConsumerRecord<?, ?> record) throws Exception  {
        JSONObject jsonObject = JSON.parseObject(record.value().toString());
        log.info("YT-C-RO_EMAIL_TOPIC msg:{}",jsonObject.toJSONString());

        String orderNo = jsonObject.getString("order_no");
        String refundOrderNo = jsonObject.getString("refund_order_no");
        String oldOrderStatus = jsonObject.getString("old_order_status");
        String newOrderStatus = jsonObject.getString("new_order_status");
        String oldRefundType = jsonObject.getString("old_refund_type");
        String newRefundType = jsonObject.getString("new_refund_type");

        RefundOrderTemplateRequest refundOrderTemplateRequest = new RefundOrderTemplateRequest();
        refundOrderTemplateRequest.setOrderNumber(orderNo);

        // Only the refund-success branch fills these; elsewhere they stay null, so the template's
        // currency falls back to the booking's pay currency and its amount stays null.
        String payCurrency = null;
        String payAmount = null;
        // Branches are tested in order and the first match wins. Example: old status 2, new status
        // 2, old refund type 2 and new refund type 6 fail the first two branches and land in the
        // third, choosing the involuntary-to-voluntary condition. With old status 1 and new status
        // 2, the second branch wins even if the refund type changed the same way.
        if (StringUtils.equals("1",newOrderStatus)) {
            refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.CONFIRMING_WITH_AIRLINE);
        }else if(StringUtils.equals("1",oldOrderStatus) && StringUtils.equals("2",newOrderStatus)){
            refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.CONFIRMING_WITH_AIRLINE);
        }else if((StringUtils.equals("1",oldOrderStatus) || StringUtils.equals("2",newOrderStatus)) && voluntaryList.contains(newRefundType) && inVoluntaryList.contains(oldRefundType)){
            refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.CONFIRMING_WITH_AIRLINE_INVOLUNTARY_TO_VOLUNTARY);
        }else if(!StringUtils.equals(newOrderStatus,oldOrderStatus) && StringUtils.equals("3",newOrderStatus)){
            if (voluntaryList.contains(newRefundType)){
                //类型1、6 为自愿
                refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.VOLUNTARY_AIRLINE_CANCELLING_TICKET);
            }
            if (inVoluntaryList.contains(newRefundType)){
                //类型=2 为非自愿
                refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.INVOLUNTARY_AIRLINE_CANCELLING_TICKET);
            }
        }else if(!StringUtils.equals(newOrderStatus,oldOrderStatus) && StringUtils.equals("5",newOrderStatus)){
            //等待供应商退款
            if (voluntaryList.contains(newRefundType)){
                //类型1、6 为自愿
                refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.VOLUNTARY_AWAITING_REFUND_FROM_AIRLINE);
            }
            if (inVoluntaryList.contains(newRefundType)){
                //类型=2 为非自愿
                refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.INVOLUNTARY_AWAITING_REFUND_FROM_AIRLINE);
            }
        }else if(!StringUtils.equals(newOrderStatus,oldOrderStatus) && StringUtils.equals("4",newOrderStatus)){
            refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.REJECTED_BY_AIRLINE);
        }else if(StringUtils.equals("6",newOrderStatus) && !StringUtils.equals(oldOrderStatus,newOrderStatus)){
            //退款成功
            //获取退款方式
            OrderRefundProduct orderRefundProduct = orderRefundProductService.lambdaQuery().eq(OrderRefundProduct::getRefundOrderNo, refundOrderNo).list().get(0);
            OrderRefund orderRefund = orderRefundService.lambdaQuery().eq(OrderRefund::getRefundOrderNo, refundOrderNo).list().get(0);
            String refundMethod = orderRefundProduct.getRefundMethod();
            if (voluntaryList.contains(newRefundType)){
                //类型1、6 为自愿
                if (StringUtils.equals(refundMethod,"Cash")){
                    refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.VOLUNTARY_REFUNDED_CASH);
                }
                if (StringUtils.equals(refundMethod,"Voucher")){
                    refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.VOLUNTARY_REFUNDED_VOUCHER);
                }
            }else if (inVoluntaryList.contains(newRefundType)){
                //类型=2 为非自愿
                if (StringUtils.equals(refundMethod,"Cash")){
                    refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.INVOLUNTARY_REFUNDED_CASH);
                }
                if (StringUtils.equals(refundMethod,"Voucher")){
                    refundOrderTemplateRequest.setFlowProcedure(SendEmailCondition.INVOLUNTARY_REFUNDED_VOUCHER);
                }
            }

            payCurrency = orderRefund.getUserTotalCurrency();
            // The refund's user total is scaled by DealPriceUtil under the carry setting found for
            // its currency, then rendered with toPlainString so no exponent notation reaches the
            // template.
            payAmount = DealPriceUtil.dealPrice(orderRefund.getUserTotal(), CurrenyCarryEnum.getByCurrey(payCurrency)).toPlainString();
        }else {
            log.info("YT-C-RO_EMAIL_TOPIC no condition return msg:{}",jsonObject.toJSONString());
            return;
        }
        // Reached when a status branch matched but the refund type or refund method was not one it
        // maps, for example status 3 with refund type 3.
        if (refundOrderTemplateRequest.getFlowProcedure() == null) {
            log.info("YT-C-RO_EMAIL_TOPIC no condition return msg:{}",jsonObject.toJSONString());
            return;
        }
        log.info("YT-C-RO_EMAIL_TOPIC 进入邮件判定逻辑:{}", JSON.toJSONString(refundOrderTemplateRequest));

        List<OrderRefundProduct> orderRefundProducts = orderRefundProductService.lambdaQuery().eq(OrderRefundProduct::getRefundOrderNo, refundOrderNo).list();
        // Counts refund product rows with refund order type 1; when none exist the refund is
        // logged as ancillary-only and no email goes out.
        long count = orderRefundProducts.stream().filter(product -> product.getRefundOrderType() == 1).count();
        if (count == 0){
            log.info("YT-C-RO_EMAIL_TOPIC only ancillary refund refundOrderNo:{} ",refundOrderNo);
            return;
        }
        //判断该邮件是否发送过
        OrderEmailHistory orderEmailHistory = orderEmailHistoryService.lambdaQuery()
                .eq(OrderEmailHistory::getOrderNo, refundOrderNo)
                .eq(OrderEmailHistory::getEventCondition, refundOrderTemplateRequest.getFlowProcedure().getCondition())
                .eq(OrderEmailHistory::getOrderType, 2).one();
        // The check uses the refund order number, the condition code and order type 2, the same
        // three values put into the record request at the end, so each condition is mailed once
        // per refund order as long as that record is stored.
        if (orderEmailHistory != null){
            log.info("YT-C-RO_EMAIL_TOPIC this email had send before id:{}", orderEmailHistory.getId());
            return;
        }

        // Language, market, brand and the fallback currency all come from the first booking row of
        // the order; an order with no booking row throws here.
        List<OrderBizAir> orderBizAirs = orderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo,orderNo).list();
        String language = orderBizAirs.get(0).getLanguage();
        String market = orderBizAirs.get(0).getMarket();
        String brand = orderBizAirs.get(0).getBrand();
        // The default site type is kept unless the brand matches the checked literal, which then
        // splits by market into two site types.
        SiteType siteType = SiteType.SKY_TOURS;
        if ("iwofly".equalsIgnoreCase(brand)) {
            if ("cn".equalsIgnoreCase(market)) {
                siteType = SiteType.IWOFLYCN;
            } else {
                siteType = SiteType.IWOFLY;
            }
        }
        refundOrderTemplateRequest.setLang(language);
        refundOrderTemplateRequest.setSiteType(siteType);
        refundOrderTemplateRequest.setCurrency(Optional.ofNullable(payCurrency).orElse(orderBizAirs.get(0).getPayCurrency()));
        refundOrderTemplateRequest.setAmount(payAmount);
        OrderContact one = orderContactService.lambdaQuery().eq(OrderContact::getOrderNo, orderNo).one();
        refundOrderTemplateRequest.setRecipientAddress(one.getEmail());
        log.info("YT-C-RO_EMAIL_TOPIC msg:{} ,send notification:{}",jsonObject.toJSONString(), JSON.toJSONString(refundOrderTemplateRequest));

        // The result is not checked before recording, so a failed send is still saved with
        // sendStatus false.
        boolean sent = emailService.sendEmailByRefundOrder(refundOrderTemplateRequest);

        log.info("YT-C-RO_EMAIL_TOPIC msg:{} ,send notification:{},result:{}",jsonObject.toJSONString(), JSON.toJSONString(refundOrderTemplateRequest),sent);

        // The refund product and refund rows are read again because only the success branch loaded
        // them earlier. The record takes the product row's update user as sender and the refund's
        // current status label, which may differ from the message's new status.
        OrderRefundProduct orderRefundProduct = orderRefundProductService.lambdaQuery().eq(OrderRefundProduct::getRefundOrderNo, refundOrderNo).list().get(0);
        OrderRefund orderRefund = orderRefundService.lambdaQuery().eq(OrderRefund::getRefundOrderNo, refundOrderNo).list().get(0);
        EmailRecordReq emailRecordReq = new EmailRecordReq();
        emailRecordReq.setOrderNo(refundOrderNo);
        emailRecordReq.setRecipientAddress(one.getEmail());
        emailRecordReq.setSendEmailUser(orderRefundProduct.getUpdateUser());
        emailRecordReq.setEventCondition(refundOrderTemplateRequest.getFlowProcedure().getCondition());
        emailRecordReq.setContactName(one.getName());
        emailRecordReq.setOrderType(2);
        emailRecordReq.setSendStatus(sent);
        emailRecordReq.setRefundOrderTemplateRequest(refundOrderTemplateRequest);
        emailRecordReq.setOrderStatus(RefundOrderStatusEnum.fromRefundOrderCode(orderRefund.getOrderStatus()).getRefundOrderMsg());
        emailService.saveEmailRecord(emailRecordReq);
    }

}
