/*
 * Publishes email notification requests to the message queue. Each public method wraps its request
 * as the business value of a GeneralMessage, sends it with the same two routing strings, and logs
 * the request and send result as JSON. Any exception, including one thrown while logging, is
 * caught and logged, so a failed send gives the caller no exception and no return value to check.
 */
package com.pribedor.flight.reservation.domain.producer.producer;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQSendResult;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.notification.model.EmailWithAttachTemplateRequest;
import com.pribedor.notification.model.OrderStatusTemplateRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailProducer {

    private static final Logger log = LoggerFactory.getLogger(EmailProducer.class);

    @Autowired
    private MQProducer mqProducer;

    public void sendEmail(OrderStatusTemplateRequest orderStatusTemplateRequest) {
        try {
            log.info("发送邮件， request is {}", JSON.toJSONString(orderStatusTemplateRequest));
            GeneralMessage<OrderStatusTemplateRequest> message = new GeneralMessage<>();
            message.setBizValue(orderStatusTemplateRequest);
            // Uses the same routing strings as sendEmailAttach, so plain template requests and
            // attachment requests travel on one destination.
            MQSendResult result = mqProducer.sendMessage("notification", "email", message);
            log.info("发送邮件， result is {}", JSON.toJSONString(result));
        } catch (Exception e) {
            log.error("发送邮件出错: ", e);
        }
    }

    /**
     * emailWithAttachTemplateRequest: 邮件内容
     */
    public void sendEmailAttach(EmailWithAttachTemplateRequest emailWithAttachTemplateRequest) {
        try {
            log.info("send email attachment emailWithAttachTemplateRequest : {}", JSON.toJSONString(emailWithAttachTemplateRequest));
            GeneralMessage<EmailWithAttachTemplateRequest> message = new GeneralMessage<>();
            message.setBizValue(emailWithAttachTemplateRequest);

            // The send result is only logged, so a rejected send shows up in the logs but not to
            // the caller.
            MQSendResult result = mqProducer.sendMessage("notification", "email", message);
            log.info("send email attachment, result is : {}", JSON.toJSONString(result));
        } catch (Exception e) {
            log.error("send email attachment error : ", e);
        }
    }


}
