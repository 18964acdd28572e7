/*
 * Drives the program's test and counting routes over HTTP, one route per test. Each test seeds
 * order rows with insert, calls the route, and checks its reply along with the effects it left
 * behind. Those effects are statuses read back with jdbc, lines captured from the log, a cached
 * Redis value, captured robot posts and stub messages, or a spreadsheet read back from the mail
 * topic. Every order number joins a short per-test prefix with RUN, which keeps the rows of one
 * test and one run apart from the lookups of another. travellingOrder, tripAddOrder and
 * countedOrder build the shared row sets, and line reads back the latest log line that starts with
 * a marker.
 */
package com.pribedor.flight.reservation.jobs;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.notification.service.DingDingServiceStub;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;
import com.pribedor.provider.aggregator.service.ancillary.TripAddServiceStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.boot.test.system.OutputCaptureExtension;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** TestController and TestCountController over HTTP on the program's web port. */
@ExtendWith(OutputCaptureExtension.class)
class ControllersTest extends JobsFixture {

    /**
     * Reads the status a placed order has at the provider stub, looked up by the provider order
     * number that the route wrote back.
     */
    @Autowired
    private TripAddServiceStub tripAdd;

    /**
     * Used to find the refund price that the calculate-price route caches under keys with the
     * RefundPriceInfo prefix.
     */
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void countControllersCountOrdersBookedWithinADayAndTwoOfDeparture(CapturedOutput output) throws Exception {
        // All five orders share this creation time, so each minute count in the comments below is
        // the gap from it to that order's departure: 480 minutes is 8 hours, 1920 is 32 and 4800
        // is 80.
        LocalDateTime created = LocalDateTime.of(2026, 1, 10, 10, 0);
        String day = "H14CS1" + RUN, twoDays = "H14CS2" + RUN, far = "H14CS3" + RUN, unknown = "H14CS4" + RUN, issued = "H14CI1" + RUN;
        countedOrder(day, 6, "PEK", "202601101800", created);        // 480 min
        countedOrder(twoDays, 3, "PEK", "202601111800", created);    // 1920 min
        countedOrder(far, 6, "LHR", "202601131000", created);        // 4800 min
        countedOrder(unknown, 7, "XXX", "202601101800", created);    // no such airport: skipped
        countedOrder(issued, 9, "FRA", "202601100900", created);     // 09:00 Berlin = 16:00 Shanghai: 360 min

        // Both counting routes answer 1 and report their lists only in the log, which is why the
        // checks below read captured output rather than the reply.
        assertEquals("1", http("POST", "/flight/countOrderSuccess", null).body());
        assertEquals("1", http("POST", "/flight/countOrderIssued", null).body());

        String success = line(output, "countOrderSuccess hours24OrderSuccessList :");
        // The success line holds the 24-hour list first and the 48-hour list after the first
        // ",hours48". Cutting there lets each half be checked alone: the 8-hour order is in both,
        // the 32-hour order only in the second, and the 80-hour order in neither.
        String within24 = success.substring(0, success.indexOf(",hours48")), within48 = success.substring(success.indexOf(",hours48"));
        assertTrue(within24.contains(day) && !within24.contains(twoDays) && !within24.contains(far), success);
        assertTrue(within48.contains(day) && within48.contains(twoDays) && !within48.contains(far));
        // The unknown-airport order and the status-9 order must not reach the success line at all,
        // whatever their distance from departure.
        assertFalse(success.contains(unknown) || success.contains(issued));
        // The status-9 order is 6 hours from departure, under both marks, so it must appear on
        // both sides of ",hours48" in the issued line. The status-6 order of the same day must not
        // appear there.
        String issuedLine = line(output, "count,hours24OrderIssuedList:");
        assertTrue(issuedLine.split(",hours48")[0].contains(issued) && issuedLine.split(",hours48")[1].contains(issued), issuedLine);
        assertFalse(issuedLine.contains(day));
    }

    @Test
    void airhelpBooksTheInsuranceAndIssuesIt() throws Exception {
        // insuranceNo ties the items, the insurance order and the merchant order together; bare
        // gets no rows at all and serves the negative case.
        String no = "H14AH" + RUN, insuranceNo = no + "-INS", bare = "H14AH0" + RUN;
        LocalDateTime dep = LocalDateTime.of(2027, 3, 1, 10, 30);
        insert("t_order_segment", "order_no", no, "segment_id", no + "-S1", "carrier", "CA", "flight_no", "CA931", "dep_airport_code", "PEK",
                "arr_airport_code", "FRA", "dep_date_time", dep, "arr_date_time", dep.plusHours(11));
        insert("t_order_segment", "order_no", no, "segment_id", no + "-S2", "carrier", "LH", "flight_no", "LH720", "dep_airport_code", "FRA",
                "arr_airport_code", "PEK", "dep_date_time", dep.plusDays(7), "arr_date_time", dep.plusDays(7).plusHours(10));
        // Each of the two passengers gets a ticket and a status-7 insurance item under the same
        // insurance order, so a full booking moves exactly two items.
        for (String[] p : new String[][]{{"P1", "Ann", "US"}, {"P2", "Bert", "DE"}}) {
            insert("t_order_passenger", "order_no", no, "passenger_id", no + p[0], "first_name", p[1], "last_name", "Lee", "country_code", p[2]);
            insert("insurance_order_item", "order_no", no, "insurance_order_no", insuranceNo, "passenger_no", no + p[0], "insurance_type", "AH1",
                    "logical_delete", 0, "status", 7);
            insert("t_order_ticket", "order_no", no, "passenger_id", no + p[0], "pnr", "PNRAH");
        }
        insert("t_order_contact", "order_no", no, "email", "lee@127.0.0.1", "mobile", "123");
        insert("t_order_biz_air", "order_no", no, "brand", "Skytours");
        insert("insurance_order", "order_no", no, "insurance_order_no", insuranceNo, "product_provider", "AirHelp", "logical_delete", 0,
                "status", 7, "total_sale_price", new BigDecimal("12.5"), "currency", "EUR");
        insert("merchant_insurance_order", "order_no", no, "insurance_order_no", insuranceNo, "provider", "AirHelp", "logical_delete", 0, "status", 5);

        // The reply is JSON whose code is 0 on success and which names the insurance order it
        // handled.
        JSONObject answer = JSON.parseObject(http("GET", "/test/airhelp?orderNo=" + no, null).body());

        assertEquals(0, answer.getIntValue("code"));
        assertEquals(insuranceNo, answer.getString("insuranceOrderNo"));
        // Statuses move from 7 to 10 on the insurance order and its items, and from 5 to 8 on the
        // merchant order. The merchant order's provider order number becomes the user order
        // number.
        assertEquals(10, jdbc.queryForObject("SELECT status FROM insurance_order WHERE order_no = ?", Integer.class, no));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM insurance_order_item WHERE order_no = ? AND status = 10", Integer.class, no));
        Map<String, Object> merchant = jdbc.queryForMap("SELECT status, provider_order_no FROM merchant_insurance_order WHERE order_no = ?", no);
        assertEquals(8, merchant.get("status"));
        assertEquals(no, merchant.get("provider_order_no"));
        // an order without insurance items is not booked
        JSONObject none = JSON.parseObject(http("GET", "/test/airhelp?orderNo=" + bare, null).body());
        // Without insurance items the reply carries code -1 and echoes the order number instead of
        // an insurance order number.
        assertEquals(-1, none.getIntValue("code"));
        assertEquals(bare, none.getString("orderNo"));
    }

    @Test
    void idealoReportRunsTheReportOfYesterday() throws Exception {
        String no = "H14IR" + RUN;
        // Created at noon of yesterday with order status 10, so the route, which reports on
        // yesterday, includes it.
        insert("t_order_biz_air", "order_no", no, "brand", "Skytours", "meta", "Idealo", "order_status", 10,
                "create_time", LocalDate.now().minusDays(1).atTime(12, 0), "pay_price", new BigDecimal("99"), "pay_currency", "EUR");
        insert("t_order_flight", "order_no", no, "flight_sequence", 1, "trip_type", "one way");
        insert("t_order_segment", "order_no", no, "dep_airport_code", "CDG", "arr_airport_code", "JFK", "flight_no", "AF6",
                "dep_date_time", LocalDateTime.now().plusDays(5));

        // The route replies hello; the report itself goes out as a mail on the notification topic,
        // which awaitMail fetches.
        assertEquals("hello", http("POST", "/test/idealoReport", null).body());

        // BASIC_ISO_DATE gives yyyyMMdd, the form used in the attachment name.
        String day = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(
                XxlJobsTest.awaitMail("idealo_skytours_daily_data_" + day + ".xlsx").getAttachment())).sheet().doReadSync();
        // Column 1 holds the order number and column 11 the pay price with four decimals, so 99
        // reads back as 99.0000. anyMatch is used because the sheet may hold other rows too.
        assertTrue(rows.stream().anyMatch(row -> no.equals(row.get(1)) && "99.0000".equals(row.get(11))), rows.toString());
    }

    @Test
    void autoRefundOfTypeRfarAlertsTheRefundRobot() throws Exception {
        String no = "H14RF" + RUN;
        insert("t_order_biz_air", "order_no", no, "biz_no", no + "-B", "supplier", "GH");

        // refundType 7 with empty flight and passenger lists is enough for the route to send the
        // alert; no refund amounts are seeded.
        String body = "{\"orderNo\":\"" + no + "\",\"bizNo\":\"" + no + "-B\",\"refundType\":7,\"flightIds\":[],\"passengerIds\":[]}";
        assertEquals("ok", http("POST", "/test/autoRefund", body).body());

        // POSTS holds the path and the body of each captured outgoing post; the post whose body
        // names this order is the alert.
        String[] post = POSTS.stream().filter(p -> p[1].contains(no)).findFirst().orElseThrow();
        assertTrue(post[0].startsWith("/robot/send?access_token=refund&timestamp="), post[0]);
        // The robot body is JSON with the message under text.content, and its wording is fixed
        // apart from the order number.
        assertEquals("订单" + no + "提交了RFAR类型退票，请尽快核实退票信息并处理。", JSON.parseObject(post[1]).getJSONObject("text").getString("content"));
    }

    @Test
    void autoRefundCalculatePriceComputesTheInvoluntaryRefund() throws Exception {
        String no = "H14RC" + RUN;
        // Order and pay currency are both EUR and the stored EUR-EUR rate is 1, so the pay total
        // must equal the search total.
        insert("t_order_general", "order_no", no, "order_currency", "EUR", "pay_currency", "EUR");
        insert("t_order_biz_air", "order_no", no, "biz_no", no + "-B", "order_exchange_rate", "{\"EUR-EUR\":{\"exChangeRate\":1}}");
        insert("t_order_flight", "order_no", no, "flight_id", no + "-F", "flight_sequence", 1, "dep_time_db", LocalDateTime.now().plusDays(9));
        // Each row lists the passenger id suffix, the type, the fare and the tax; the cost columns
        // repeat the sale figures.
        for (String[] p : new String[][]{{"P1", "ADT", "100", "20"}, {"P2", "ADT", "100", "20"}, {"P3", "CHD", "80", "10"}}) {
            insert("t_order_passenger", "order_no", no, "passenger_id", no + p[0], "passenger_type", p[1]);
            insert("t_order_ticket_price", "order_no", no, "passenger_id", no + p[0], "order_price", new BigDecimal(p[2]),
                    "order_tax", new BigDecimal(p[3]), "cost_price", new BigDecimal(p[2]), "cost_tax", new BigDecimal(p[3]), "cost_currency", "EUR");
        }

        // All three passengers and the single flight are refunded, so the price covers the whole
        // order.
        String body = "{\"orderNo\":\"" + no + "\",\"bizNo\":\"" + no + "-B\",\"refundType\":2,\"flightIds\":[\"" + no + "-F\"],"
                + "\"passengerIds\":[\"" + no + "P1\",\"" + no + "P2\",\"" + no + "P3\"]}";
        assertEquals("ok", http("POST", "/test/autoRefundCalculatePrice", body).body());

        // The route caches the price it computed for the refund that follows.
        JSONObject price = redis.keys("RefundPriceInfo:*").stream().map(key -> JSON.parseObject(redis.opsForValue().get(key)))
                .filter(cached -> no.equals(cached.getString("orderNo"))).findFirst().orElseThrow();
        // Two ADT passengers and one CHD passenger give these counts. The totals add fare and tax
        // for each passenger: 100+20, 100+20 and 80+10, 330 in all.
        assertEquals(2, price.getIntValue("adtCount"));
        assertEquals(1, price.getIntValue("chdCount"));
        // compareTo is used rather than equals because BigDecimal equals also compares scale, and
        // 330 against 330.00 would fail.
        assertEquals(0, new BigDecimal("330").compareTo(price.getBigDecimal("searchTotalPrice")));
        assertEquals(0, new BigDecimal("330").compareTo(price.getBigDecimal("payTotalPrice")));
    }

    @Test
    void isSupportSecondBaggageAnswersOk() throws Exception {
        String no = "H14SB" + RUN;
        // A round trip of two flights, departing five and nine days ahead.
        insert("t_order_flight", "order_no", no, "flight_id", no + "-F1", "flight_sequence", 1, "trip_type", "round trip",
                "dep_time_db", LocalDateTime.now().plusDays(5));
        insert("t_order_flight", "order_no", no, "flight_id", no + "-F2", "flight_sequence", 2, "trip_type", "round trip",
                "dep_time_db", LocalDateTime.now().plusDays(9));
        assertEquals("ok", http("GET", "/test/isSupportSecondBaggage?orderNo=" + no, null).body());
        // An order number without any rows gets the same ok as the seeded round trip, so the reply
        // alone does not tell the two apart.
        assertEquals("ok", http("GET", "/test/isSupportSecondBaggage?orderNo=H14SB-unknown", null).body());
    }

    @Test
    void checkinSplitOrdersCheckInOfThePaidOrder() throws Exception {
        // checkin is the user check-in seat order, and merchant is the merchant order number that
        // the items point to through merchant_order_no_relate.
        String no = "H14CK" + RUN, checkin = no + "-CS", merchant = no + "-MC";
        travellingOrder(no, "one way");
        insert("t_order_biz_air_supplier", "order_no", no, "supplier", "GloryHoliday", "supplier_order_no", no + "-GH");
        insert("checkin_seat_order", "order_no", no, "checkin_seat_order_no", checkin, "status", 7, "logical_delete", 0, "is_ancillary_bundle", 0);
        insert("merchant_checkin_seat_order", "order_no", no, "merchant_checkin_seat_order_no", merchant, "checkin_seat_order_no", checkin,
                "provider", "GH_C", "currency", "EUR", "is_after_sale", 0, "status", 5, "logical_delete", 0);
        for (String p : new String[]{"P1", "P2"}) {
            // Two items, one per passenger on segment S1, each priced 5 with provider GH_C and
            // status 5.
            insert("merchant_checkin_seat_item", "order_no", no, "merchant_checkin_seat_order_no", checkin, "merchant_order_no_relate", merchant,
                    "passenger_no", no + p, "segment_no", no + "S1", "checkin_seat_item_type", 1, "to_price", new BigDecimal("5"),
                    "provider", "GH_C", "status", 5, "logical_delete", 0);
        }

        // afterSale is false, matching is_after_sale 0 on the merchant order seeded above.
        assertEquals("ok", http("POST", "/test/checkinSplit", "{\"orderNo\":\"" + no + "\",\"afterSale\":false}").body());

        // The user order goes from 7 to 10, the merchant order from 5 to 8 with a provider number
        // starting CS, and both items move to 8.
        assertEquals(10, jdbc.queryForObject("SELECT status FROM checkin_seat_order WHERE checkin_seat_order_no = ?", Integer.class, checkin));
        Map<String, Object> order = jdbc.queryForMap("SELECT status, provider_no FROM merchant_checkin_seat_order WHERE order_no = ?", no);
        assertEquals(8, order.get("status"));
        assertTrue(String.valueOf(order.get("provider_no")).startsWith("CS"));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM merchant_checkin_seat_item WHERE order_no = ? AND status = 8", Integer.class, no));
    }

    @Test
    void dealSzjzBaggageOrdersTheBaggageWithTheSupplier() throws Exception {
        String no = "H14BG" + RUN, baggage = no + "-BG", spliced = "H14BS" + RUN;
        travellingOrder(no, "one way");
        insert("t_order_biz_air_supplier", "order_no", no, "biz_no", no + "-B", "supplier_order_no", no + "-GH");
        insert("baggage_order", "order_no", no, "baggage_order_no", baggage, "status", 7, "logical_delete", 0);
        insert("merchant_baggage_order", "order_no", no, "baggage_order_no", baggage, "status", 5, "logical_delete", 0);
        // items collects the JSON of one merchant baggage item per passenger, with a comma before
        // every item after the first.
        String items = "";
        for (String p : new String[]{"P1", "P2"}) {
            // ruleDetailMap is itself a JSON string inside the JSON, so its quotes are escaped
            // once for JSON and again for Java; the route receives piece 1 and weight 23 as text.
            items += (items.isEmpty() ? "" : ",") + "{\"bizNo\":\"" + no + "-B\",\"supplier\":\"GH_C\",\"supplierOrderNo\":\"" + no + "-SO\","
                    + "\"merchantBaggageOrderNo\":\"" + baggage + "\",\"flightNo\":\"" + no + "-F1\",\"passengerNo\":\"" + no + p + "\","
                    + "\"toPrice\":30,\"currency\":\"EUR\",\"isAfterSale\":0,\"ruleDetailMap\":\"{\\\"piece\\\":\\\"1\\\",\\\"weight\\\":\\\"23\\\"}\"}";
        }
        // The baggage order goes from 7 to 10, and the merchant order from 5 to 8 with a provider
        // number beginning BG.
        assertEquals("ok", http("POST", "/test/dealSzjzBaggage", "{\"merchantBaggageItems\":[" + items + "]}").body());
        assertEquals(10, jdbc.queryForObject("SELECT status FROM baggage_order WHERE baggage_order_no = ?", Integer.class, baggage));
        Map<String, Object> merchant = jdbc.queryForMap("SELECT status, provider_order_no FROM merchant_baggage_order WHERE baggage_order_no = ?", baggage);
        assertEquals(8, merchant.get("status"));
        assertTrue(String.valueOf(merchant.get("provider_order_no")).startsWith("BG"));

        // a spliced order is left to the service staff, with an alert
        insert("t_order_biz_air_supplier", "order_no", spliced, "biz_no", spliced + "-B");
        // splicing_tag 1 on the biz row is what marks this order, and the request carries nothing
        // but its biz number.
        insert("t_order_biz_air", "order_no", spliced, "splicing_tag", 1);
        // SENT grows over the whole run, so only messages added after this index are searched.
        int before = DingDingServiceStub.SENT.size();
        assertEquals("ok", http("POST", "/test/dealSzjzBaggage", "{\"merchantBaggageItems\":[{\"bizNo\":\"" + spliced + "-B\"}]}").body());
        assertTrue(DingDingServiceStub.SENT.subList(before, DingDingServiceStub.SENT.size())
                .stream().anyMatch(sent -> sent.text().equals("User Order: " + spliced + "为拼接订单, 行李单需客服人工联系供应生单")));
    }

    @Test
    void tripAddConsumersPlaceTheSmsAndTheLuggageProtectionOrders() throws Exception {
        String sms = "H14TS" + RUN, brb = "H14TB" + RUN;
        // The SMS order carries an offer id on its items and the luggage protection order has
        // none; each is placed through its own consumer route.
        tripAddOrder(sms, "SMS", "SMS", "SMS:H14-" + RUN);
        tripAddOrder(brb, "BRB", "LUGGAGE_PROTECTION", null);

        assertEquals("ok", http("POST", "/test/tripAddOrderConsumer", "{\"orderNo\":\"" + sms + "\",\"afterSale\":false}").body());
        assertEquals("ok", http("POST", "/test/tripAddOrderBRBConsumer", "{\"orderNo\":\"" + brb + "\",\"afterSale\":false}").body());

        // Both orders must end the same way: insurance order 10, merchant order 8, the provider
        // order COMPLETED at the stub, and two items at 8 with a policy number beginning CF.
        for (String no : new String[]{sms, brb}) {
            assertEquals(10, jdbc.queryForObject("SELECT status FROM insurance_order WHERE order_no = ?", Integer.class, no), no);
            Map<String, Object> order = jdbc.queryForMap("SELECT status, provider_order_no FROM merchant_insurance_order WHERE order_no = ?", no);
            assertEquals(8, order.get("status"), no);
            assertEquals("COMPLETED", tripAdd.orderStatus((String) order.get("provider_order_no")));
            assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM merchant_insurance_item WHERE merchant_order_no = ? AND status = 8"
                    + " AND policy_number LIKE 'CF%'", Integer.class, no), no);
        }
        // the luggage protection offer was taken: its id and price are on the rows
        assertTrue(jdbc.queryForObject("SELECT insurance_ref_id FROM merchant_insurance_order WHERE order_no = ?", String.class, brb).startsWith("OF"));
        // The luggage protection items were seeded with a null offer id, so non-null ids show that
        // the route wrote the offer onto both.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM merchant_insurance_item WHERE merchant_order_no = ? AND product_offer_id IS NOT NULL",
                Integer.class, brb));
    }

    /** A paid TripAdd order of this product for the two passengers of a travelling order. */
    private void tripAddOrder(String no, String product, String category, String offer) {
        // Builds on the travelling order for P1 and P2. It adds an insurance order at 7, a
        // merchant order at 5 with bundle price 4, and one item per passenger at 11.50 under the
        // given category and offer id.
        travellingOrder(no, "one way");
        insert("insurance_order", "order_no", no, "insurance_order_no", no + "-IO", "status", 7, "logical_delete", 0);
        insert("merchant_insurance_order", "order_no", no, "merchant_insurance_order_no", no + "-MI", "insurance_order_no", no + "-IO",
                "product", product, "provider", "TripAdd", "status", 5, "logical_delete", 0, "is_ancillary_bundle", 0,
                "insurance_ref_id", "OF-H14", "bundle_price", new BigDecimal("4"));
        for (String p : new String[]{"P1", "P2"}) {
            insert("merchant_insurance_item", "merchant_insurance_no", no + p + "-I", "merchant_insurance_order_no", no + "-IO", "merchant_order_no", no,
                    "merchant_order_no_relate", no + "-MI", "passenger_no", no + p, "insurance_type", category, "product_offer_id", offer,
                    "purchase_price", new BigDecimal("11.50"), "status", 5, "logical_delete", 0);
        }
    }

    @Test
    void dealGordianBaggageOrdersTheBagsOfTheQueuedBasket() throws Exception {
        // trip is the id under which the trip is kept at the seat selector service; merchant and
        // baggage are the merchant and user baggage order numbers.
        String no = "H14GB" + RUN, trip = "H14TRIP" + RUN, merchant = no + "-MB", baggage = no + "-BG";
        travellingOrder(no, "one way");
        for (String p : new String[]{"P1", "P2"}) {
            // Each passenger gets a ticket, a price of 100 fare plus 10 tax, and a 25 checked-bag
            // item under the merchant order.
            insert("t_order_ticket", "order_no", no, "biz_no", no + "-B", "segment_id", no + "S1", "passenger_id", no + p, "supplier", "GH");
            insert("t_order_ticket_price", "order_no", no, "biz_no", no + "-B", "passenger_id", no + p, "order_price", new BigDecimal("100"),
                    "order_tax", new BigDecimal("10"), "order_currency", "EUR");
            insert("merchant_baggage_item", "merchant_baggage_no", no + p + "-I", "merchant_order_no_relate", merchant, "flight_no", no + "-F1",
                    "passenger_no", no + p, "to_price", new BigDecimal("25"), "baggage_category", "CHECKED_BAGGAGE", "logical_delete", 0, "status", 5);
        }
        insert("baggage_order", "order_no", no, "baggage_order_no", baggage, "status", 7, "logical_delete", 0);
        insert("merchant_baggage_order", "order_no", no, "merchant_baggage_order_no", merchant, "baggage_order_no", baggage, "provider", "gordian",
                "currency", "EUR", "is_after_sale", 0, "status", 5, "logical_delete", 0);
        // A template for one valid bag in the basket on journey J1; %s takes the passenger digit,
        // giving G1 and G2.
        String bag = "{\"productType\":\"bag\",\"validity\":{\"status\":\"valid\"},\"productDetails\":{\"journeyId\":\"J1\",\"passengerId\":\"G%s\"}}";
        // The kept trip maps journey J1 to the order's segment and each trip passenger to an order
        // passenger through metadata.passengerId, with one bag each in the basket.
        dubbo(GordianSeatSelectorService.class, "1.0.0").keepTrip(trip, JSON.parseObject("{\"journeys\":[{\"journeyId\":\"J1\",\"segments\":[{\"segmentId\":\"" + no + "-S1\"}]}],"
                + "\"passengers\":[{\"passengerId\":\"G1\",\"metadata\":{\"passengerId\":\"" + no + "P1\"}},"
                + "{\"passengerId\":\"G2\",\"metadata\":{\"passengerId\":\"" + no + "P2\"}}],"
                + "\"basket\":{\"b1\":" + String.format(bag, 1) + ",\"b2\":" + String.format(bag, 2) + "}}", GordianGetTripResponse.class));

        // the controller hands its "currency" parameter on as the Gordian trip id
        assertEquals("ok", http("POST", "/test/dealGordianBaggage?orderNo=" + no + "&currency=" + trip, null).body());

        // This route leaves the user baggage order at 8 and the merchant order at 6, with the trip
        // id as the provider order number.
        assertEquals(8, jdbc.queryForObject("SELECT status FROM baggage_order WHERE baggage_order_no = ?", Integer.class, baggage));
        Map<String, Object> order = jdbc.queryForMap("SELECT status, provider_order_no FROM merchant_baggage_order WHERE baggage_order_no = ?", baggage);
        assertEquals(6, order.get("status"));
        assertEquals(trip, order.get("provider_order_no"));
    }

    /** An order with two adult passengers and one flight of one segment. */
    private void travellingOrder(String no, String tripType) {
        // Departure is 20 days ahead with nanos dropped, so the stored times carry no fraction of
        // a second.
        LocalDateTime dep = LocalDateTime.now().plusDays(20).withNano(0);
        insert("t_order_general", "order_no", no, "order_status", 9, "trace_id", no + "-T");
        insert("t_order_biz_air", "order_no", no, "biz_no", no + "-B", "language", "en", "order_status", 10, "order_time", dep.minusDays(30));
        // arr_time is a minute string 11 hours after departure, while the segment stores the same
        // arrival as a full date-time.
        insert("t_order_flight", "order_no", no, "biz_no", no + "-B", "flight_id", no + "-F1", "flight_sequence", 1, "trip_type", tripType,
                "dep_airport_code", "PEK", "arr_airport_code", "FRA", "arr_time", dep.plusHours(11).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        insert("t_order_segment", "order_no", no, "flight_id", no + "-F1", "segment_id", no + "S1", "carrier", "CA", "flight_no", "CA931",
                "operating_flight_no", "CA931", "dep_airport_code", "PEK", "arr_airport_code", "FRA", "dep_date_time", dep, "arr_date_time", dep.plusHours(11));
        // Two adult passengers whose ids add P1 and P2 to the order number; the ancillary rows in
        // the tests key on these ids.
        for (String p : new String[]{"P1", "P2"}) {
            insert("t_order_passenger", "order_no", no, "biz_no", no + "-B", "passenger_id", no + p, "passenger_type", "ADT", "first_name", "Ann" + p, "last_name", "Lee",
                    "birthday", LocalDate.of(1990, 3, 7), "passenger_gender", "FEMALE", "country_code", "DE");
        }
        insert("t_order_contact", "order_no", no, "email", "lee@127.0.0.1", "area_code", "49", "mobile", "1701");
    }

    /**
     * Seeds the two rows the counting routes read: the order status, and the first flight with its
     * departure airport, minute-string departure time and creation time.
     */
    private void countedOrder(String no, int status, String airport, String departure, LocalDateTime created) {
        insert("t_order_general", "order_no", no, "order_status", status);
        insert("t_order_flight", "order_no", no, "flight_sequence", 1, "dep_airport_code", airport, "dep_time", departure, "create_time", created);
    }

    /**
     * Returns the text from the last occurrence of marker to the end of that line in all captured
     * output. The last occurrence is taken because earlier calls may have logged the same marker.
     */
    private static String line(CapturedOutput output, String marker) {
        String all = output.getAll();
        int at = all.lastIndexOf(marker);
        // A missing marker fails the test and names the marker; the logged line must also end with
        // a newline for the cut to work.
        assertTrue(at >= 0, "not logged: " + marker);
        return all.substring(at, all.indexOf('\n', at));
    }
}
