/*
 * Runs each scheduled job through the XXL-JOB executor against seeded orders, then waits for the
 * job's later output and checks it. That output is notices in POSTS, robot messages in the stub's
 * SENT list, or a spreadsheet mail read back from the notification topic by awaitMail, which
 * ControllersTest also uses. Each test notes the size of SENT before its run and searches only the
 * entries added afterwards. Helpers at the end build the order rows each job selects.
 */
package com.pribedor.flight.reservation.jobs;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.notification.model.EmailWithAttachTemplateRequest;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingServiceStub;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The XXL-JOB handlers, each run through the executor's /run as the scheduler runs it. */
class XxlJobsTest extends JobsFixture {

    /**
     * The minute format of the dep_time strings in t_order_flight.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    @Test
    void azGoSendNoticeJobPostsIssuedRefundAndCompleteNotices() throws Exception {
        // t is passed to the job as its run time, and every seeded time for a, b, c and e is
        // relative to it.
        LocalDateTime t = LocalDateTime.of(2026, 1, 10, 12, 0);
        String a = "H14AZA" + RUN, b = "H14AZB" + RUN, c = "H14AZC" + RUN, e = "H14AZE" + RUN;
        // a: issued an hour before t, round trip, two passengers and two segments, one ticket without number
        azGoOrder(a, "AZ-A", t.minusHours(1), t.minusHours(3));
        insert("t_order_flight", "order_no", a, "flight_sequence", 1, "trip_type", "round trip", "dep_airport_code", "PEK", "dep_city_code", "BJS",
                "arr_airport_code", "FRA", "arr_city_code", "FRA", "dep_time", "202601201000", "arr_time", "202601201500");
        insert("t_order_flight", "order_no", a, "flight_sequence", 2, "trip_type", "round trip", "dep_airport_code", "FRA", "dep_city_code", "FRA",
                "arr_airport_code", "PEK", "arr_city_code", "BJS", "dep_time", "202601251200", "arr_time", "202601260500");
        insert("t_order_passenger", "order_no", a, "passenger_id", a + "-P1", "passenger_type", "ADT");
        insert("t_order_passenger", "order_no", a, "passenger_id", a + "-P2", "passenger_type", "CHD");
        insert("t_order_segment", "order_no", a, "carrier", "CA", "flight_no", "CA931");
        insert("t_order_segment", "order_no", a, "carrier", "LH", "flight_no", "LH720");
        insert("t_order_ticket", "order_no", a, "ticket_no", "999-1", "pnr", "PNRA");
        insert("t_order_ticket", "order_no", a, "pnr", "PNRA");
        // b: issued long before, one of its two passengers refunded half an hour before t
        azGoOrder(b, "AZ-B", t.minusDays(1), t.minusDays(1));
        insert("t_order_flight", "order_no", b, "flight_sequence", 1, "trip_type", "one way", "dep_airport_code", "SIN", "dep_city_code", "SIN",
                "arr_airport_code", "LHR", "arr_city_code", "LON", "dep_time", "202601150900", "arr_time", "202601151600");
        insert("t_order_passenger", "order_no", b, "passenger_id", b + "-P1", "passenger_type", "ADT");
        insert("t_order_passenger", "order_no", b, "passenger_id", b + "-P2", "passenger_type", "ADT");
        // The record, completed 30 minutes before t, refunds passenger P1 for 200 of the 500 paid.
        insert("t_order_record", "order_no", b, "record_order_no", b + "-R", "after_sale_type", 1, "record_status", "Refund Completed",
                "create_time", t.minusMinutes(30));
        insert("t_order_refund_product", "refund_order_no", b + "-R", "passenger_id", b + "-P1", "refund_amount", new BigDecimal("200"));
        // e: its flight departed an hour before t, no refund
        azGoOrder(e, "AZ-E", t.minusDays(10), t.minusDays(10));
        // dep_time_db one hour before t makes the flight already departed at t; the dep_time
        // string is what the notice formats.
        insert("t_order_flight", "order_no", e, "flight_sequence", 1, "trip_type", "one way", "dep_airport_code", "HKG", "dep_city_code", "HKG",
                "arr_airport_code", "NRT", "arr_city_code", "TYO", "dep_time", "202601101100", "arr_time", "202601101600", "dep_time_db", t.minusHours(1));
        // c: issued in the window but without an AzGo trace id: passed over
        azGoOrder(c, null, t.minusHours(1), t.minusHours(2));

        // The executor's reply contains code 200, but the notices are posted afterwards, so the
        // test waits for e's notice before reading any of them.
        assertTrue(runJob(101, "azGoSendNoticeJob", "2026-01-10 12:00:00").contains("200"));
        await(() -> notice(e) != null);

        JSONObject issued = notice(a);
        assertEquals("issued", issued.getString("orderStatus"));
        // 500 is the pay price set in azGoOrder; issueTime and paymentTime are t minus 1 hour and
        // t minus 3 hours, at offset +0800.
        assertEquals(0, new BigDecimal("500").compareTo(issued.getBigDecimal("paymentAmount")));
        assertEquals("2026-01-10T11:00:00+0800", issued.getString("issueTime"));
        assertEquals("2026-01-10T09:00:00+0800", issued.getString("paymentTime"));
        // Journey, airlines and flight numbers list the flights and segments in order; the dates
        // take the first flight's departure and the last flight's arrival.
        assertEquals("PEK-FRA,FRA-PEK", issued.getString("journey"));
        assertEquals("2026-01-20T10:00:00+0800", issued.getString("departDateTime"));
        assertEquals("2026-01-26T05:00:00+0800", issued.getString("arrivalDateTime"));
        assertEquals(1, issued.getIntValue("adtNum"));
        assertEquals(1, issued.getIntValue("chdNum"));
        // One entry per ticket: 999-1, then a dash for the ticket without a number.
        assertEquals("999-1,-", issued.getString("ticketNo"));
        assertEquals("Air China,Lufthansa", issued.getString("airlineName"));
        assertEquals("CA931,LH720", issued.getString("flightNo"));
        // flightWay is 2 for the round trip, and refundTime is absent because a has no refund
        // record.
        assertEquals(2, issued.getIntValue("flightWay"));
        assertNull(issued.getString("refundTime"));

        JSONObject refund = notice(b);
        assertEquals("refundPart", refund.getString("orderStatus"));
        // A partial refund: 500 paid minus 200 refunded leaves 300, and refundTime is the record's
        // creation, 30 minutes before t.
        assertEquals(0, new BigDecimal("300").compareTo(refund.getBigDecimal("paymentAmount")));
        assertEquals("2026-01-10T11:30:00+0800", refund.getString("refundTime"));
        assertEquals("2026-01-15T09:00:00+0800", refund.getString("departDateTime"));
        // The arrival at LHR carries +0000 while the SIN departure carries +0800, so each time
        // takes the offset of the airport it belongs to.
        assertEquals("2026-01-15T16:00:00+0000", refund.getString("arrivalDateTime"));

        assertEquals("complete", notice(e).getString("orderStatus"));
        // c's issue time lies in the window, but it lacks a trace id and gets no notice.
        assertNull(notice(c));
    }

    @Test
    void idealoReportJobMailsTheDayReport() throws Exception {
        // day is the creation time of the seeded orders and also the report day passed as dateStr.
        LocalDateTime day = LocalDateTime.of(2026, 1, 11, 9, 30, 5);
        String one = "H14ID1" + RUN, two = "H14ID2" + RUN, other = "H14ID3" + RUN;
        idealoOrder(one, "Idealo", 10, day, "one way");
        insert("t_order_segment", "order_no", one, "dep_airport_code", "LHR", "arr_airport_code", "JFK", "flight_no", "BA2", "dep_date_time", day.plusDays(3));
        insert("t_order_segment", "order_no", one, "dep_airport_code", "FRA", "arr_airport_code", "LHR", "flight_no", "LH1", "dep_date_time", day.plusDays(2));
        idealoOrder(two, "Bfv", 10, day.plusHours(5), "round trip");
        insert("t_order_segment", "order_no", two, "dep_airport_code", "AMS", "arr_airport_code", "OSL", "flight_no", "KL3", "dep_date_time", day.plusDays(4));
        // Order status 7 instead of 10 keeps this order out of the report.
        idealoOrder(other, "Idealo", 7, day, "one way"); // not issued: passed over

        // dateStr in yyyyMMdd picks the day, and the attachment name below is built from it.
        runJob(102, "idealoReportJob", "{\"dateStr\":\"20260111\"}");
        EmailWithAttachTemplateRequest mail = awaitMail("idealo_skytours_daily_data_20260111.xlsx");

        assertEquals("idealo-report@127.0.0.1", mail.getRecipient());
        assertEquals("Sky-tours daily data 2026-01-11", mail.getSubject());
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(mail.getAttachment())).sheet().doReadSync();
        // Rows are keyed by the order number in column 1; toMap fails on a duplicate key, so each
        // order may appear only once.
        Map<String, Map<Integer, String>> byId = rows.stream().collect(Collectors.toMap(row -> row.get(1), row -> row));
        // Two rows: the two status-10 orders. Their meta values differ, so the meta value does not
        // exclude the second one.
        assertEquals(2, rows.size());
        Map<Integer, String> first = byId.get(one);
        assertEquals("2026-01-11 09:30:05", first.get(0));
        assertEquals("ISSUED", first.get(2));
        assertEquals("OW", first.get(3));
        // LHR-JFK was inserted first, yet FRA-LHR leads, so segments are ordered by departure: two
        // days after day against three. The flight numbers follow the same order, joined by a
        // dash.
        assertEquals("FRA-LHR,LHR-JFK", first.get(4));
        assertEquals("LH1-BA2", first.get(5));
        assertEquals("DE", first.get(9));
        // The pay price 250 is shown with four decimals; column 9 is the market DE, and column 0
        // is the creation time to the second.
        assertEquals("250.0000", first.get(11));
        assertEquals("RT", byId.get(two).get(3));
    }

    @Test
    void ticketCheckJobAlertsOrdersIssuingTooLong() throws Exception {
        // Paid 30 hours ago. Seconds are set to 7 and nanos to 0, so LocalDateTime.toString prints
        // exactly HH:mm:07 and the expected alert text can be built from paid.
        LocalDateTime paid = LocalDateTime.now().minusHours(30).withNano(0).withSecond(7);
        String one = "H14TC1" + RUN, two = "H14TC2" + RUN, recent = "H14TC3" + RUN;
        for (String no : List.of(one, two, recent)) {
            insert("t_order_general", "order_no", no, "order_status", 7, "pay_time", paid);
            // one and two entered issuing an hour after payment, 29 hours ago; recent entered it
            // an hour ago and must not be alerted.
            insert("t_order_biz_air_supplier", "order_no", no, "order_status", 6,
                    "issuing_time", no.equals(recent) ? LocalDateTime.now().minusHours(1) : paid.plusHours(1));
        }
        int before = DingDingServiceStub.SENT.size();

        runJob(103, "ticketCheckJob", "");
        // Waits for two timeout alerts containing RUN, which skips alerts left by other runs.
        await(() -> alerts(before, "Ticket Issuance Timeout").stream().filter(text -> text.contains(RUN)).count() >= 2);

        List<String> texts = alerts(before, "Ticket Issuance Timeout");
        assertTrue(texts.contains("Ticket Issuance Timeout for User Order: " + one + " —— Payment Success: " + paid), texts.toString());
        assertTrue(texts.contains("Ticket Issuance Timeout for User Order: " + two + " —— Payment Success: " + paid));
        assertFalse(texts.stream().anyMatch(text -> text.contains(recent)));
    }

    @Test
    void paymentTicketCheckJobPostsPaidUnissuedOrders() throws Exception {
        String one = "H14PT1" + RUN, two = "H14PT2" + RUN, old = "H14PT3" + RUN;
        insert("t_order_general", "order_no", one, "order_status", 6, "pay_time", LocalDateTime.now().minusHours(2));
        insert("t_order_general", "order_no", two, "order_status", 6, "pay_time", LocalDateTime.now().minusHours(47));
        // Orders 2 and 47 hours after payment are reported and the one at 49 hours is not, so the
        // job's cut lies between 47 and 49 hours.
        insert("t_order_general", "order_no", old, "order_status", 6, "pay_time", LocalDateTime.now().minusHours(49));

        runJob(104, "paymentTicketCheckJob", "");
        // Both reported orders appear in the same content, so waiting for one is enough before
        // checking the other.
        await(() -> POSTS.stream().anyMatch(post -> post[1].contains(one)));

        String[] post = POSTS.stream().filter(p -> p[1].contains(one)).findFirst().orElseThrow();
        // The robot path carries the ticket token, a timestamp and a signature.
        assertTrue(post[0].startsWith("/robot/send?access_token=ticket&timestamp="), post[0]);
        assertTrue(post[0].contains("&sign="));
        JSONObject message = JSON.parseObject(post[1]);
        assertEquals("text", message.getString("msgtype"));
        String content = message.getJSONObject("text").getString("content");
        // The order numbers sit in square brackets between a fixed opening phrase and a fixed
        // closing phrase.
        assertTrue(content.startsWith("以下用户单号:[") && content.endsWith("]，支付成功未出票，请查看原因。"), content);
        assertTrue(content.contains(two));
        assertFalse(content.contains(old));
    }

    @Test
    void ticketing24Hours2DepartJobAlertsUnissuedOrdersDepartingWithinADay() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        String paid = "H14TD1" + RUN, issuing = "H14TD2" + RUN, later = "H14TD3" + RUN, issued = "H14TD4" + RUN;
        // The status-6 order departing in 10 hours is alerted. For the FRA order, with now at
        // 20:00, 12 hours later is 08:00 Shanghai time, which in winter is 01:00 in Frankfurt;
        // that local value is stored, and it must still count as within 24 hours.
        departingOrder(paid, 6, "PEK", now.plusHours(10));
        // Frankfurt local time of the instant 12 hours after now read as Shanghai time
        departingOrder(issuing, 7, "FRA", now.atZone(ZoneId.of("Asia/Shanghai")).plusHours(12)
                .withZoneSameInstant(ZoneId.of("Europe/Berlin")).toLocalDateTime());
        // At 30 hours out the order is past the 24-hour mark; status 9 is left out however close
        // the departure.
        departingOrder(later, 6, "PEK", now.plusHours(30));
        departingOrder(issued, 9, "PEK", now.plusHours(10));
        int before = DingDingServiceStub.SENT.size();

        runJob(105, "ticketing24Hours2DepartJob", "");
        // The matching orders arrive in one text, so the paid order's text is also checked for the
        // issuing order.
        await(() -> alerts(before, "Ticket not issued for User Order: ").stream().anyMatch(text -> text.contains(paid)));

        String text = alerts(before, "Ticket not issued for User Order: ").stream().filter(t -> t.contains(paid)).findFirst().orElseThrow();
        assertTrue(text.endsWith(", flight departing in 24 hours!"));
        assertTrue(text.contains(issuing), text);
        assertFalse(text.contains(later));
        assertFalse(text.contains(issued));
    }

    @Test
    void unissuedAncillaryCheckJobSendsBothAlarmsOnce() throws Exception {
        LocalDateTime now = LocalDateTime.now(ZoneId.of("Asia/Shanghai"));
        String old = "H14UA1" + RUN, fresh = "H14UA2" + RUN, done = "H14UA3" + RUN;
        // old: issued 80 h ago, departs in 10 h, one baggage order paid but not issued, one issued
        issuedOrder(old, now.minusHours(80), now.plusHours(10));
        // BG1 at status 7 should be listed and BG2 at status 10 should not.
        insert("baggage_order", "order_no", old, "baggage_order_no", old + "-BG1", "status", 7, "is_after_sale", 0, "logical_delete", 0);
        insert("baggage_order", "order_no", old, "baggage_order_no", old + "-BG2", "status", 10, "is_after_sale", 0, "logical_delete", 0);
        // fresh: issued an hour ago, departs in 10 h, its check-in seat order still issuing
        issuedOrder(fresh, now.minusHours(1), now.plusHours(10));
        // fresh was issued an hour ago, too recent for the 72-hour section, but it departs within
        // 24 hours, so its status-8 check-in order is listed there.
        insert("checkin_seat_order", "order_no", fresh, "checkin_seat_order_no", fresh + "-CS", "status", 8, "is_after_sale", 0, "logical_delete", 0);
        // done: everything issued, passed over
        issuedOrder(done, now.minusHours(80), now.plusHours(10));
        insert("baggage_order", "order_no", done, "baggage_order_no", done + "-BG", "status", 10, "is_after_sale", 0, "logical_delete", 0);
        int before = DingDingServiceStub.SENT.size();

        runJob(106, "unissuedAncillaryCheckJob", "");
        await(() -> markdown(before).contains(fresh));

        String md = markdown(before);
        // The 72-hour heading must come before the 24-hour heading, so an order number's position
        // relative to the two shows which section it lands in.
        int after72h = md.indexOf("出票后72h未出单"), before24h = md.indexOf("起飞前24h未出单");
        assertTrue(after72h >= 0 && before24h > after72h, md);
        // old lands in both sections: it was issued 80 hours ago, more than 72, and departs in 10
        // hours, less than 24; fresh lands only after the 24-hour heading.
        assertTrue(md.indexOf(old) > after72h && md.indexOf(old) < before24h, md);
        assertTrue(md.lastIndexOf(old) > before24h);
        assertTrue(md.indexOf(fresh) > before24h);
        assertTrue(md.contains(old + "-BG1（**Payment Success**）"));
        assertFalse(md.contains(old + "-BG2"));
        assertTrue(md.contains("- **值机选座订单号**: " + fresh + "-CS（**Issuing**）"));
        assertFalse(md.contains(done));

        // A second run within the alarms' lifetime repeats neither
        int second = DingDingServiceStub.SENT.size();
        // Same job id and handler as the first run; the alarm keys kept in Redis must stop old
        // from being sent again.
        runJob(106, "unissuedAncillaryCheckJob", "");
        // A fixed pause instead of await, since the check is for a message that must not arrive.
        Thread.sleep(3000);
        assertFalse(markdown(second).contains(old));
    }

    /**
     * Seeds an order as the notice job reads it: status 9, pay price 500 EUR, and the given pay
     * and issue times. A null trace id marks an order the job leaves out.
     */
    private void azGoOrder(String no, String azTraceId, LocalDateTime issued, LocalDateTime paid) {
        insert("t_order_general", "order_no", no, "meta", "Azgo", "az_trace_id", azTraceId, "order_status", 9,
                "pay_price", new BigDecimal("500"), "pay_currency", "EUR", "pay_time", paid, "issued_time", issued);
        insert("t_order_biz_air", "order_no", no, "pay_time", paid);
    }

    /**
     * Only meta, status, creation time and trip type vary; pay price 250 EUR, market DE and the
     * other report columns are the same for every order.
     */
    private void idealoOrder(String no, String meta, int status, LocalDateTime created, String tripType) {
        insert("t_order_biz_air", "order_no", no, "brand", "Skytours", "meta", meta, "order_status", status, "create_time", created,
                "device_type", "PC", "cid", "c1", "market", "DE", "pay_price", new BigDecimal("250"), "pay_currency", "EUR", "meta_click_id", "clk");
        insert("t_order_flight", "order_no", no, "flight_sequence", 1, "trip_type", tripType);
    }

    /**
     * dep_time is written as a minute string of the local time passed in, with no zone attached.
     */
    private void departingOrder(String no, int status, String airport, LocalDateTime departure) {
        insert("t_order_general", "order_no", no, "order_status", status);
        insert("t_order_flight", "order_no", no, "flight_sequence", 1, "dep_airport_code", airport, "dep_time", departure.format(MINUTES));
    }

    /**
     * dep_time_db holds the departure as a full date-time, which the ancillary job measures
     * against.
     */
    private void issuedOrder(String no, LocalDateTime issued, LocalDateTime departure) {
        insert("t_order_general", "order_no", no, "order_status", 9, "issued_time", issued);
        insert("t_order_flight", "order_no", no, "flight_sequence", 1, "dep_time_db", departure);
    }

    /** The AzGo notice posted for this order, or null. */
    private static JSONObject notice(String orderNo) {
        // Returns the first post to the notice path whose JSON orderNo matches, or null while none
        // has been posted, which is what await polls on.
        return POSTS.stream().filter(post -> post[0].equals("/azgo/supplierAggregation/iwoflyFlightOrder"))
                .map(post -> JSON.parseObject(post[1])).filter(json -> orderNo.equals(json.getString("orderNo"))).findFirst().orElse(null);
    }

    /**
     * Returns the texts of EMAIL robot messages added from index from onward whose text starts
     * with start; earlier entries belong to earlier tests.
     */
    private static List<String> alerts(int from, String start) {
        List<DingDingServiceStub.Sent> sent = DingDingServiceStub.SENT;
        return sent.subList(from, sent.size()).stream().filter(s -> s.robotType() == RobotType.EMAIL && s.text().startsWith(start))
                .map(DingDingServiceStub.Sent::text).collect(Collectors.toList());
    }

    private static String markdown(int from) {
        List<DingDingServiceStub.Sent> sent = DingDingServiceStub.SENT;
        // Joins the texts of every summary message of the ANCILLARY_CALIBRATE robot since from,
        // one per line, so one search covers all messages of the run.
        return sent.subList(from, sent.size()).stream()
                .filter(s -> s.robotType() == RobotType.ANCILLARY_CALIBRATE && s.title() != null && s.title().startsWith("未出票辅营报警汇总"))
                .map(DingDingServiceStub.Sent::text).collect(Collectors.joining("\n"));
    }

    /** Reads the mails queued on the notification topic until the one with this attachment is there. */
    static EmailWithAttachTemplateRequest awaitMail(String attachmentFileName) throws Exception {
        // found keeps matches across polls and is never cleared, so the same mail can be added
        // again on each poll; the last entry is returned.
        List<EmailWithAttachTemplateRequest> found = new ArrayList<>();
        // A pull consumer reads from offset 0 without committing, so mails sent before this call
        // are found too.
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("h14-mail-reader");
        consumer.setNamesrvAddr(ROCKETMQ.getNamesrvAddr());
        // A distinct instance name per call keeps each call's consumer on a client instance of its
        // own.
        consumer.setInstanceName("h14-mail-reader-" + System.nanoTime());
        consumer.start();
        try {
            await(() -> {
                try {
                    // Every queue of the topic is read from the start, up to 32 messages per pull,
                    // limited to the email tag.
                    for (MessageQueue queue : consumer.fetchSubscribeMessageQueues("notification")) {
                        for (long offset = 0; ; ) {
                            PullResult result = consumer.pull(queue, "email", offset, 32);
                            // Any status other than FOUND ends the loop for that queue, whether
                            // there are no new messages or the offset is out of range.
                            if (result.getPullStatus() != PullStatus.FOUND) {
                                break;
                            }
                            for (MessageExt message : result.getMsgFoundList()) {
                                EmailWithAttachTemplateRequest mail = JSON.parseObject(message.getBody(), EmailWithAttachTemplateRequest.class);
                                if (attachmentFileName.equals(mail.getAttachmentFileName())) {
                                    found.add(mail);
                                }
                            }
                            // Continues from the next offset that the pull result reports.
                            offset = result.getNextBeginOffset();
                        }
                    }
                } catch (Exception e) {
                    return false; // the topic is made with the first mail
                }
                // Returning false lets await poll again; true ends the wait.
                return !found.isEmpty();
            });
        } finally {
            // The consumer is shut down even when the wait fails.
            consumer.shutdown();
        }
        return found.get(found.size() - 1);
    }
}
