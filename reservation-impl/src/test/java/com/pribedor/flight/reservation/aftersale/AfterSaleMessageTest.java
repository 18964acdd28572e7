/*
 * Drives two message consumers of the running program end to end, on bookings that
 * IssuedOrderFixture writes as issued. Payment notices are published through the program's
 * MQProducer, and refund status changes go to the Kafka topic that ProgramTest embeds. The tests
 * then inspect three places: the database, the POSTS captured by the local webhook receiver, and
 * the mails that EmailServiceStub records. Consumption happens on its own time, so each check on
 * its effects first waits through await. Each test works on its own order number, and the mail
 * check filters by that number.
 */
package com.pribedor.flight.reservation.aftersale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.notification.model.RefundOrderTemplateRequest;
import com.pribedor.notification.model.enums.SendEmailCondition;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.notification.service.EmailServiceStub;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ChangeOrderConsumer through the RocketMQ broker and RefundOrderEmailConsumer through Kafka, on issued bookings. */
class AfterSaleMessageTest extends IssuedOrderFixture {

    @Autowired
    private MQProducer producer;

    @Autowired
    private KafkaTemplate<String, String> kafka;

    @Test
    void changeOrderConsumerBooksThePaymentOfAChangeOrder() throws Exception {
        String no = "H12CH1";
        issuedOrder(no);
        // Two change orders hang off the one booking. Each has two product rows and two supplier
        // rows, and each is linked from its own ad order through user_order.
        for (String n : List.of("1", "2")) {
            String change = no + "CHG0" + n;
            insert("t_order_change", "change_order_no", change, "order_no", no, "order_status", 2, "user_total", 100,
                    "user_total_currency", "EUR", "supplier_total", 80, "supplier_total_currency", "USD",
                    "exchange_rate", "{\"EUR-USD\":1.1}", "is_logic_delete", 0);
            for (int pax = 0; pax < 2; pax++) {
                insert("t_order_change_product", "change_order_no", change, "order_status", 2);
                insert("t_order_change_product_supplier", "change_order_no", change, "order_status", 2);
            }
            insert("t_order_ad", "ad_order_no", no + "AD" + n, "order_no", no, "user_order", change, "payment_status", 0);
        }
        // A payment of an unknown ad order is acknowledged and changes nothing; a failed one marks only its ad order.
        send(payment("H12NOAD", PaymentStatus.PAID));
        send(payment(no + "AD2", PaymentStatus.FAILED));
        send(payment(no + "AD1", PaymentStatus.PAID));

        // Waits for CHG01 to reach 3, because the three notices are consumed asynchronously and
        // only the paid notice for AD1 should move it.
        await(() -> jdbc.queryForObject("SELECT order_status FROM t_order_change WHERE change_order_no=?", Integer.class, no + "CHG01") == 3);
        Map<String, Object> change = jdbc.queryForMap("SELECT * FROM t_order_change WHERE change_order_no=?", no + "CHG01");
        // 100 EUR at 1/0.92 less supplier 80, payment cost 3 and risk control 1.
        assertAmount("24.6957", change.get("expected_earning"));
        assertEquals("BILL" + no + "AD1", change.get("payment_order_no"));
        assertEquals("STRIPE", change.get("gate_way_type"));
        // The stored rates are rewritten. The 1.1 inserted for EUR-USD becomes 1/0.92 =
        // 1.08695652, and a USD-USD entry of 1 is added.
        JSONObject rates = JSON.parseObject((String) change.get("exchange_rate"));
        assertAmount("1.08695652", rates.get("EUR-USD"));
        assertAmount("1", rates.get("USD-USD"));
        assertEquals(List.of(3, 3), jdbc.queryForList("SELECT order_status FROM t_order_change_product WHERE change_order_no=?", Integer.class, no + "CHG01"));
        assertEquals(List.of(3, 3), jdbc.queryForList("SELECT order_status FROM t_order_change_product_supplier WHERE change_order_no=?", Integer.class, no + "CHG01"));
        Map<String, Object> ad = jdbc.queryForMap("SELECT * FROM t_order_ad WHERE ad_order_no=?", no + "AD1");
        // Only AD1 is marked 1, and it takes the notice's transaction id and a pay time.
        assertEquals(1, ad.get("payment_status"));
        assertEquals("TX" + no + "AD1", ad.get("transaction_id"));
        assertNotNull(ad.get("pay_time"));
        // The change-order robot post is picked out by access_token=change in its "path?query".
        // Its body must name the change order.
        assertTrue(POSTS.stream().anyMatch(d -> d[0].contains("access_token=change") && d[1].contains("改期订单号为" + no + "CHG01")));

        // The failed AD2 notice ends at payment_status 2 while CHG02 keeps its status 2, so a
        // failed payment leaves the change order as it was.
        await(() -> jdbc.queryForObject("SELECT payment_status FROM t_order_ad WHERE ad_order_no=?", Integer.class, no + "AD2") == 2);
        assertEquals(2, jdbc.queryForObject("SELECT order_status FROM t_order_change WHERE change_order_no=?", Integer.class, no + "CHG02"));
    }

    @Test
    void refundOrderEmailConsumerMailsEachRefundStageOnce() throws Exception {
        String no = "H12EM1";
        String refundNo = no + "REF01";
        issuedOrder(no);
        // The refund rows for both passengers exist before any message is sent.
        refundRows(no, refundNo, 6, "1", "P1", "P2");
        // Same key, same partition: read in this order. The first one matches no mail condition; the third repeats the second.
        mail(no, refundNo, "3", "3");
        mail(no, refundNo, "0", "1");
        mail(no, refundNo, "0", "1");
        mail(no, refundNo, "5", "6");

        // Polls on the count: four messages are expected to yield two mails, since one matches no
        // condition and one repeats.
        await(() -> sent(no).size() == 2);
        List<RefundOrderTemplateRequest> mails = sent(no);
        // Mails come in send order. The 0→1 change gives CONFIRMING_WITH_AIRLINE and the 5→6
        // change gives VOLUNTARY_REFUNDED_CASH.
        assertEquals(List.of(SendEmailCondition.CONFIRMING_WITH_AIRLINE, SendEmailCondition.VOLUNTARY_REFUNDED_CASH),
                mails.stream().map(RefundOrderTemplateRequest::getFlowProcedure).collect(Collectors.toList()));
        RefundOrderTemplateRequest refunded = mails.get(1);
        assertEquals("lei.wang@example.com", refunded.getRecipientAddress());
        // The amount arrives as a string with two decimals.
        assertEquals("383.93", refunded.getAmount());
        assertEquals("USD", refunded.getCurrency());
        assertEquals("en", refunded.getLang());
        assertEquals(SiteType.SKY_TOURS, refunded.getSiteType());
        // Each mail is recorded in the order's mail history by the notification service.
        await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM t_order_email_history WHERE order_no=?", Integer.class, refundNo) == 2);
        Map<String, Object> record = jdbc.queryForMap("SELECT * FROM t_order_email_history WHERE order_no=? AND event_condition='VOLUNTARY_REFUNDED_CASH'", refundNo);
        assertEquals("Refund Completed", record.get("order_status"));
        assertEquals("Wang Lei", record.get("contact_name"));
        assertEquals("lei.wang@example.com", record.get("email_add"));
        // send_status 1 is what the history row for the second mail must hold.
        assertEquals(1, record.get("send_status"));
    }

    private void send(PaymentNotification notification) {
        GeneralMessage<PaymentNotification> message = new GeneralMessage<>();
        message.setBizValue(notification);
        // The notice travels as the bizValue of a GeneralMessage; the two strings are passed to
        // MQProducer.sendMessage as given.
        producer.sendMessage("changeOrder", "changeOrderMsg", message);
    }

    private static PaymentNotification payment(String adOrderNo, PaymentStatus status) {
        // Every notice claims 108.70 USD, that is 100 EUR at 1/0.92 (108.6957) rounded to cents,
        // whichever ad order it names.
        PaymentNotification notification = PaymentNotification.create(adOrderNo, null, null, status, "108.70", "USD");
        // Bill and transaction numbers derive from the ad order number, so the test can expect
        // "BILL" and "TX" prefixed to AD1.
        notification.setBillNo("BILL" + adOrderNo);
        notification.setTransactionId("TX" + adOrderNo);
        notification.setTimestamp(LocalDateTime.now());
        notification.setGateWayType("STRIPE");
        // Payment cost 3 and risk control 1, both in USD, are the two deductions inside the
        // expected earning of 24.6957.
        notification.setPaymentCost("3");
        notification.setPaymentCostCurrency("USD");
        notification.setPayableToRiskControl("1");
        notification.setPayableToRiskControlCurrency("USD");
        return notification;
    }

    private void mail(String no, String refundNo, String oldStatus, String newStatus) throws Exception {
        // Statuses are sent as strings, and the refund type stays 1 on both sides of each change.
        String body = new JSONObject().fluentPut("order_no", no).fluentPut("refund_order_no", refundNo).fluentPut("old_order_status", oldStatus)
                .fluentPut("new_order_status", newStatus).fluentPut("old_refund_type", "1").fluentPut("new_refund_type", "1").toJSONString();
        // Keying by the refund number puts all four messages on one partition. Blocking on get()
        // after each send keeps the written order.
        kafka.send("YT-C-RO_EMAIL_TOPIC", refundNo, body).get();
    }

    private static List<RefundOrderTemplateRequest> sent(String no) {
        // EmailServiceStub.SENT gathers mails from every test, so filtering by order number keeps
        // only this booking's.
        return EmailServiceStub.SENT.stream().filter(m -> no.equals(m.getOrderNumber())).collect(Collectors.toList());
    }
}
