/*
 * Integration tests for order lookups, card updates, short links, ad payments and AirHelp
 * insurance, all run against the running program. Each test seeds its own rows through row(),
 * usually by way of order(). It then calls a service interface obtained from dubbo(...) and checks
 * both the returned payload and the database tables through jdbc. The ad payment test also
 * publishes PaymentNotification messages on the "adpayment" topic and waits for the consumer to
 * change the ad and order rows. Order numbers carry a nanoTime suffix, so runs against a shared
 * database insert fresh keys.
 */
package com.pribedor.flight.reservation.query;

import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.UpdatePassengerInfoReq;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;
import com.pribedor.flight.reservation.model.req.shorturl.GenerateShortUrlRq;
import com.pribedor.flight.reservation.model.req.shorturl.ShortUrlRedirectRq;
import com.pribedor.flight.reservation.model.resp.AdpaymentOrder;
import com.pribedor.flight.reservation.model.resp.AirHelpQueryDto;
import com.pribedor.flight.reservation.model.resp.OrderPassenger;
import com.pribedor.flight.reservation.service.AdPaymentService;
import com.pribedor.flight.reservation.service.AirHelpCheckService;
import com.pribedor.flight.reservation.service.AirHelpInsuranceService;
import com.pribedor.flight.reservation.service.FlightCommonService;
import com.pribedor.flight.reservation.service.ShortUrlService;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;
import com.pribedor.provider.aggregator.service.airhelp.AirHelpServiceStub;
import com.pribedor.provider.aggregator.service.airhelp.AirHelpService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Order lookups over Dubbo (FlightCommonService, ShortUrlService, AdPaymentService, AirHelp) and the ad payment consumer. */
class OrderQueryJobsTest extends ProgramTest {

    /**
     * Publishes payment notifications on the "adpayment" topic as the payment side would, so the
     * program's own consumer handles them.
     */
    @Autowired
    private MQProducer mqProducer;
    /**
     * Provider side of AirHelp; the cancellation test reads state(orderNo) here to see what the
     * provider recorded.
     */
    @Autowired
    private AirHelpServiceStub airHelpStub;

    /** The payload, typed as the service declares it. */
    private static <T> T body(ReservationResult<T> result) {
        // The payload is returned even when the call failed, so tests that expect failure check
        // isSuccess() on the raw result instead.
        return result.getBusinessObject();
    }

    /**
     * kv alternates column name and value, so its length must be even; an odd length makes kv[i +
     * 1] run past the end on the last name.
     */
    private void row(String table, Object... kv) {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        Object[] values = new Object[kv.length / 2];
        for (int i = 0; i < kv.length; i += 2) {
            // Column names are backtick-quoted and comma-joined, with no comma before the first.
            cols.append(i == 0 ? "" : ",").append('`').append(kv[i]).append('`');
            marks.append(i == 0 ? "?" : ",?");
            // Pair i/2 supplies the value bound to the i/2-th placeholder.
            values[i / 2] = kv[i + 1];
        }
        // Example: row("t", "a", 1, "b", 2) runs INSERT INTO t (`a`,`b`) VALUES (?,?) with values
        // [1, 2].
        jdbc.update("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", values);
    }

    /** One order with two passengers (ADT, CHD), two segments, flights, tickets and prices, two supplier orders. */
    private void order(String no, int status) {
        // A single timestamp is used for all rows; the segments depart one and two days after it.
        LocalDateTime now = LocalDateTime.now();
        // order_price 500 and pay_price 520 are the baselines that the ad payment test measures
        // growth against.
        row("t_order_general", "order_no", no, "brand", "iwofly", "cid", "Iwofly_Iwofly_US", "meta", "Iwofly", "market", "US",
                "order_status", status, "order_price", new BigDecimal("500"), "order_currency", "USD", "pay_price", new BigDecimal("520"),
                "pay_currency", "USD", "initiate_create_time", now, "create_time", now, "update_time", now);
        // The stored EUR-USD rate of 1.09 is what getOrderExchangeRate returns for that pair and
        // what ad settlement converts EUR amounts with.
        row("t_order_biz_air", "biz_no", no + "B", "order_no", no, "order_status", status, "order_price", new BigDecimal("500"),
                "order_currency", "USD", "order_exchange_rate", "{\"EUR-USD\":{\"exChangeRate\":\"1.09\"}}");
        // s = 1 and 2 give two supplier orders, the segments PEK-FRA and FRA-LHR, and flights with
        // sequence 1 and 2.
        for (int s = 1; s <= 2; s++) {
            row("t_order_biz_air_supplier", "biz_no", no + "B", "biz_supplier_no", no + "S" + s, "order_no", no, "supplier", "SUP" + s,
                    "supplier_order_no", "SO-" + no + "-" + s);
            row("t_order_segment", "segment_id", no + "SEG" + s, "order_no", no, "flight_no", "CA10" + s, "dep_airport_code", s == 1 ? "PEK" : "FRA",
                    "arr_airport_code", s == 1 ? "FRA" : "LHR", "dep_date_time", now.plusDays(s));
            row("t_order_flight", "flight_id", no + "F" + s, "order_no", no, "flight_sequence", s, "dep_airport_code", s == 1 ? "PEK" : "LHR");
        }
        // A single transfer at FRA, tied to flight F1.
        row("t_order_flight_transfer", "flight_detail_id", no + "T1", "order_no", no, "flight_id", no + "F1", "transfer_airport", "FRA");
        row("t_order_contact", "contact_id", no + "C", "order_no", no, "name", "Ann Lee", "email", "ann@example.com", "area_code", "86", "mobile", "13800000000");
        // Each entry holds a passenger id suffix, the passenger type and a first name.
        String[][] pax = {{"P1", "ADT", "Ann"}, {"P2", "CHD", "Bo"}};
        for (String[] p : pax) {
            row("t_order_passenger", "passenger_id", no + p[0], "order_no", no, "first_name", p[2], "last_name", "Lee", "passenger_type", p[1],
                    "card_type", "PP", "card_no", "E000" + p[0], "card_expired", "2030-01-01", "country_code", "CN");
            // The adult is priced 450 and the child 300, each with 80 tax, so the adult ticket
            // totals 530 USD.
            row("t_order_ticket_price", "ticket_price_id", no + "TP" + p[0], "order_no", no, "passenger_id", no + p[0],
                    "order_price", new BigDecimal(p[1].equals("ADT") ? "450" : "300"), "order_tax", new BigDecimal("80"), "order_currency", "USD");
            row("t_order_ticket", "ticket_id", no + "TK" + p[0], "order_no", no, "passenger_id", no + p[0], "ticket_no", "999-" + no + p[0]);
        }
    }

    @Test
    void flightCommonServiceReadsTheWholeOrder() {
        // Keeps only the last five digits of nanoTime, giving a short per-run order number.
        String no = "H13Q" + System.nanoTime() % 100000;
        order(no, 7);
        FlightCommonService service = dubbo(FlightCommonService.class, "1.0.0");

        // Sorting makes the check independent of the order in which the service returns rows.
        assertEquals(List.of("CA101", "CA102"), body(service.getFlightSegmentInfo(no)).stream().map(s -> s.getFlightNo()).sorted().collect(Collectors.toList()));
        assertEquals(List.of("ADT", "CHD"), body(service.getFlightPassengerInfo(no)).stream().map(p -> p.getPassengerType()).sorted().collect(Collectors.toList()));
        assertEquals(no + "B", body(service.getFlightOrderBizInfo(no)).getBizNo());
        assertEquals(2, body(service.getFlightOrderBizSupplierInfos(no)).size());
        // Two supplier rows: one() refuses them, so the single lookup fails.
        assertFalse(service.getFlightOrderBizSupplierInfo(no).isSuccess());
        // compareTo ignores scale, so 450 matches a stored 450.00.
        assertEquals(0, new BigDecimal("450").compareTo(body(service.getFlightTicketPriceInfo(no)).stream()
                .filter(p -> p.getPassengerId().equals(no + "P1")).findFirst().orElseThrow().getOrderPrice()));
        // Two journeys, one per t_order_flight row.
        assertEquals(2, body(service.getFlightJourneysInfo(no)).size());
        assertEquals("FRA", body(service.getFlightTransferInfo(no)).get(0).getTransferAirport());
        assertEquals("ann@example.com", body(service.getOrderContact(no)).getEmail());
        assertEquals(2, body(service.getTicketInfo(no)).size());
        // An unknown order: no biz row to copy, so FAILURE; lists come back empty, tickets as null.
        assertFalse(service.getFlightOrderBizInfo("H13-NONE").isSuccess());
        assertTrue(body(service.getFlightSegmentInfo("H13-NONE")).isEmpty());
        assertNull(body(service.getTicketInfo("H13-NONE")));

        // A stored pair is read from the order; a new pair is fetched from the converter and kept on the order.
        assertEquals(0, new BigDecimal("1.09").compareTo(body(service.getOrderExchangeRate("EUR", "USD", no))));
        // EUR-GBP is not stored on the order, so this call goes to the converter.
        BigDecimal eurGbp = body(service.getOrderExchangeRate("EUR", "GBP", no));
        assertEquals(0, new BigDecimal("0.85869565").compareTo(eurGbp));
        // The fetched pair is written back into the order's JSON column next to EUR-USD.
        assertTrue(jdbc.queryForObject("SELECT order_exchange_rate FROM t_order_biz_air WHERE order_no = ?", String.class, no).contains("\"EUR-GBP\""));
        // An unknown order has no biz row to read the rates from.
        assertFalse(service.getOrderExchangeRate("EUR", "USD", "H13-NONE").isSuccess());
    }

    @Test
    void updatePassengerCardInfoChangesEveryPassengerAndStopsAtAnUnknownOne() {
        String no = "H13U" + System.nanoTime() % 100000;
        order(no, 7);
        FlightCommonService service = dubbo(FlightCommonService.class, "1.0.0");
        UpdatePassengerInfoReq req = new UpdatePassengerInfoReq();
        req.setOrderNo(no);
        req.setOrderPassengers(new ArrayList<>(List.of(card(no + "P1", "G111"), card(no + "P2", "G222"))));
        // True only after both passengers in the request were updated.
        assertTrue(body(service.updatePassengerCardInfo(req)));
        // Reads the child's row to confirm that card number, card type and the pax_id_mod flag
        // were all written.
        Map<String, Object> p2 = jdbc.queryForMap("SELECT card_no, card_type, pax_id_mod FROM t_order_passenger WHERE passenger_id = ?", no + "P2");
        assertEquals("G222", p2.get("card_no"));
        assertEquals("ID", p2.get("card_type"));
        // pax_id_mod reads back as 1 after an update.
        assertEquals(1, ((Number) p2.get("pax_id_mod")).intValue());

        req.setOrderPassengers(new ArrayList<>(List.of(card(no + "P9", "G999"))));
        // P9 does not exist on the order, so the call reports false.
        assertFalse(body(service.updatePassengerCardInfo(req)));
    }

    /**
     * Builds a request passenger with card type ID and expiry 2032-12-31; only the id and card
     * number vary.
     */
    private static OrderPassenger card(String passengerId, String cardNo) {
        OrderPassenger p = new OrderPassenger();
        p.setPassengerId(passengerId);
        p.setCardType("ID");
        p.setCardNo(cardNo);
        p.setCardExpired("2032-12-31");
        return p;
    }

    @Test
    void shortUrlIsKeptPerOrderAndRedirects() {
        // Uses the full nanoTime, because short_url rows are counted per original_order.
        String no = "H13S" + System.nanoTime();
        ShortUrlService service = dubbo(ShortUrlService.class, "1.0.0");
        GenerateShortUrlRq rq = new GenerateShortUrlRq();
        rq.setOriginalOrder(no);
        rq.setBrand("iwofly");
        String link = body(service.generateShortUrl(rq));
        assertTrue(link.startsWith("https://www.alpha-travel.example/s/"));
        // A second request for the same order returns the stored link, and the count below
        // confirms that no second row was inserted.
        assertEquals(link, body(service.generateShortUrl(rq)));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM short_url WHERE original_order = ?", Integer.class, no));

        ShortUrlRedirectRq redirect = new ShortUrlRedirectRq();
        // The short code is everything after the last '/' of the link.
        redirect.setShortCode(link.substring(link.lastIndexOf('/') + 1));
        redirect.setBrand("iwofly");
        assertEquals("https://www.alpha-travel.example/orderDetail?orderNumber=" + no, body(service.redirect(redirect)));
        // One redirect leaves access_count at 1.
        assertEquals(1, jdbc.queryForObject("SELECT access_count FROM short_url WHERE original_order = ?", Integer.class, no));

        // An unknown code and an unknown brand both fail.
        redirect.setShortCode("zz" + UUID.randomUUID());
        assertFalse(service.redirect(redirect).isSuccess());
        // The same order under a brand with no configuration cannot produce a link.
        rq.setBrand("nobrand");
        assertFalse(service.generateShortUrl(rq).isSuccess());
    }

    /**
     * product_no is a JSON array holding "X-" + adNo, which is the number a check-in seat order
     * must carry for the check-in case. payment_status starts at 0.
     */
    private void ad(String adNo, String orderNo, String productType, LocalDateTime created, LocalDateTime expires) {
        row("t_order_ad", "ad_order_no", adNo, "order_no", orderNo, "brand", "iwofly", "market", "US", "channel", "MMB", "product_type", productType,
                "product_no", "[\"X-" + adNo + "\"]", "price", new BigDecimal("50"), "currency", "EUR", "payment_url", "https://pay.example/?adpayment=" + adNo,
                "payment_status", 0, "expiration_time", expires, "create_time", created);
    }

    @Test
    void adPaymentsAreFoundCheckedAndSettledFromTheBroker() throws Exception {
        String no = "H13A" + System.nanoTime() % 100000;
        order(no, 7);
        LocalDateTime now = LocalDateTime.now();
        // AD1 is an SMS ad that expired two hours ago, AD2 is an SMS ad valid for another 55
        // minutes, and AD3 is a VLG ad that has expired.
        ad(no + "AD1", no, "SMS", now.minusHours(3), now.minusHours(2));
        ad(no + "AD2", no, "SMS", now.minusMinutes(5), now.plusMinutes(55));
        ad(no + "AD3", no, "VLG", now.minusHours(3), now.minusHours(2));
        AdPaymentService service = dubbo(AdPaymentService.class, "1.0.0");

        AdpaymentOrder found = body(service.getByAdOrderNo(no + "AD1"));
        assertEquals(no, found.getOrderNo());
        assertEquals(0, new BigDecimal("50").compareTo(found.getPrice()));
        // A blank ad order number fails, as does an unknown one.
        assertFalse(service.getByAdOrderNo(" ").isSuccess());
        assertFalse(service.getByAdOrderNo("H13-NONE").isSuccess());

        AdPaymentExpiredDTO dto = new AdPaymentExpiredDTO();
        dto.setOrderNo(no);
        dto.setProductType("SMS");
        AdPaymentExpiredStatusDTO sms = body(service.isExistNoExpired(dto));
        // AD2 is the only unexpired SMS ad, so its payment URL is the one returned.
        assertTrue(sms.getExistNoExpired());
        assertEquals("https://pay.example/?adpayment=" + no + "AD2", sms.getPaymentUrl());
        dto.setProductType("VLG");
        // The only VLG ad has expired.
        assertFalse(body(service.isExistNoExpired(dto)).getExistNoExpired());

        // Paid: the ad is settled, its USD amount kept, the order's pay price grows by 50 EUR at the order's 1.09.
        PaymentNotification paid = PaymentNotification.create(no + "AD2", null, null, PaymentStatus.PAID, "50.00", "EUR");
        paid.setTransactionId("TX-" + no);
        paid.setBillNo("BILL-" + no);
        paid.setTimestamp(now);
        // The notification travels as the bizValue of a GeneralMessage.
        mqProducer.sendMessage("adpayment", "adpayment", message(paid));
        // Failed: the other ad is marked failed.
        mqProducer.sendMessage("adpayment", "adpayment", message(PaymentNotification.create(no + "AD3", null, null, PaymentStatus.FAILED, "50.00", "EUR")));
        // The failed ad reaches status 2 and the paid ad reaches status 1.
        await(() -> jdbc.queryForObject("SELECT payment_status FROM t_order_ad WHERE ad_order_no = ?", Integer.class, no + "AD3") == 2);
        await(() -> jdbc.queryForObject("SELECT payment_status FROM t_order_ad WHERE ad_order_no = ?", Integer.class, no + "AD2") == 1);
        // 520 + 50 × 1.09 = 520 + 54.50 = 574.50.
        await(() -> new BigDecimal("574.50").compareTo(jdbc.queryForObject("SELECT pay_price FROM t_order_general WHERE order_no = ?", BigDecimal.class, no)) == 0);
        // The settled ad keeps the transaction id, the bill number as payment_no, and the amount
        // in the order's currency.
        Map<String, Object> settled = jdbc.queryForMap("SELECT transaction_id, payment_no, pay_to_business_amount, business_currency FROM t_order_ad WHERE ad_order_no = ?", no + "AD2");
        assertEquals("TX-" + no, settled.get("transaction_id"));
        assertEquals("BILL-" + no, settled.get("payment_no"));
        assertEquals(0, new BigDecimal("54.35").compareTo((BigDecimal) settled.get("pay_to_business_amount")));
        assertEquals("USD", settled.get("business_currency"));
        // An SMS ad changes only pay_price; order_price stays at 500.
        assertEquals(0, new BigDecimal("500").compareTo(jdbc.queryForObject("SELECT order_price FROM t_order_general WHERE order_no = ?", BigDecimal.class, no)));

        // A check-in ad paid before its check-in order is there: nothing is kept, and the redelivered payment settles it.
        ad(no + "AD4", no, "Checkin", now.minusMinutes(5), now.plusMinutes(55));
        PaymentNotification early = PaymentNotification.create(no + "AD4", null, null, PaymentStatus.PAID, "50.00", "EUR");
        early.setTimestamp(now);
        mqProducer.sendMessage("adpayment", "adpayment", message(early));
        // Gives the consumer three seconds on the early payment; AD4 is still unpaid afterwards
        // because no check-in order matches its product.
        Thread.sleep(3000);
        assertEquals(0, jdbc.queryForObject("SELECT payment_status FROM t_order_ad WHERE ad_order_no = ?", Integer.class, no + "AD4"));
        // The seat order number equals AD4's product_no entry, and its sale price is 20.
        row("checkin_seat_order", "checkin_seat_order_no", "X-" + no + "AD4", "order_no", no, "total_sale_price", new BigDecimal("20"), "logical_delete", 0);
        // After redelivery: 574.50 + 54.50 = 629.00.
        await(() -> new BigDecimal("629.00").compareTo(jdbc.queryForObject("SELECT pay_price FROM t_order_general WHERE order_no = ?", BigDecimal.class, no)) == 0);
        // A check-in ad also adds the seat order's 20 to order_price: 500 + 20 = 520.
        assertEquals(0, new BigDecimal("520").compareTo(jdbc.queryForObject("SELECT order_price FROM t_order_general WHERE order_no = ?", BigDecimal.class, no)));
        assertEquals(1, jdbc.queryForObject("SELECT payment_status FROM t_order_ad WHERE ad_order_no = ?", Integer.class, no + "AD4"));
    }

    /**
     * Wraps a notification in the message envelope that the "adpayment" consumer reads.
     */
    private static GeneralMessage<PaymentNotification> message(PaymentNotification notification) {
        GeneralMessage<PaymentNotification> message = new GeneralMessage<>();
        message.setBizValue(notification);
        return message;
    }

    @Test
    void airHelpProductsArePricedAndPurchasesCheckedAndCancelled() {
        String no = "H13H" + System.nanoTime() % 100000;
        order(no, 7);
        String product = no + "-AH";
        // A normal price of 10 applies below the 500 USD order price threshold, and a high price
        // of 20 applies above it; cost is 4 and compensation is 200.
        row("air_help_product", "product_no", product, "compensation_amount", new BigDecimal("200"), "compensation_currency", "USD",
                "cost_price", new BigDecimal("4"), "cost_price_currency", "USD", "high_sale_price", new BigDecimal("20"), "high_sale_price_currency", "USD",
                "normal_sale_price", new BigDecimal("10"), "normal_sale_price_currency", "USD", "order_price_threshold", new BigDecimal("500"),
                "order_price_threshold_currency", "USD");
        AirHelpInsuranceService insurance = dubbo(AirHelpInsuranceService.class, "1.0.0");
        // The adult's ticket is 450 + 80 = 530 USD, above the 500 threshold: the high price 20, plus 5 % markup.
        AirHelpQueryDto listed = body(insurance.getAirHelpProduct("USD", no)).stream()
                .filter(d -> product.equals(d.getProductNo())).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("21.00").compareTo(listed.getSalePrice()));
        assertEquals(0, new BigDecimal("4").compareTo(listed.getInsuranceCostPrice()));
        assertEquals(0, new BigDecimal("200").compareTo(listed.getCompensationAmount()));
        // Pricing a single product for the order gives the same 21.00 as the list.
        AirHelpQueryDto info = body(insurance.getAirHelpProductInfo(product, no));
        assertEquals(0, new BigDecimal("21.00").compareTo(info.getSalePrice()));
        assertEquals("USD", info.getSalePriceCurrency());
        // An unknown order has no ticket prices to compare with the threshold.
        assertFalse(insurance.getAirHelpProduct("USD", "H13-NONE").isSuccess());

        AirHelpCheckService check = dubbo(AirHelpCheckService.class, "1.0.0");
        // With no insurance rows for the order, no purchase is recorded.
        assertEquals("N", body(check.checkPurchaseRecord(no)).getIsPurchase());
        // One merchant order with one item and one insurance order with two items, all with status
        // 2, make up an AirHelp purchase.
        row("merchant_insurance_order", "merchant_insurance_order_no", no + "M", "insurance_order_no", no + "I", "order_no", no,
                "provider", "AirHelp", "logical_delete", 0, "status", 2);
        row("merchant_insurance_item", "merchant_insurance_no", no + "MI1", "merchant_insurance_order_no", no + "I", "status", 2);
        row("insurance_order", "insurance_order_no", no + "I", "order_no", no, "product_provider", "AirHelp", "status", 2);
        row("insurance_order_item", "insurance_no", no + "II1", "insurance_order_no", no + "I", "status", 2);
        row("insurance_order_item", "insurance_no", no + "II2", "insurance_order_no", no + "I", "status", 2);
        assertEquals("Y", body(check.checkPurchaseRecord(no)).getIsPurchase());

        // Not booked at AirHelp yet: the provider refuses, nothing changes.
        assertEquals("N", body(check.cancellations(no)));
        // A refused cancellation leaves the insurance order at status 2.
        assertEquals(2, jdbc.queryForObject("SELECT status FROM insurance_order WHERE insurance_order_no = ?", Integer.class, no + "I"));
        AirHelpBookRequest book = new AirHelpBookRequest();
        // A minimal booking with one empty flight and one empty passenger is enough for the
        // provider to know the order.
        AirHelpBookRequest.BookingPoJo booking = new AirHelpBookRequest.BookingPoJo();
        booking.setOrderNo(no);
        booking.setFlights(new ArrayList<>(List.of(new AirHelpBookRequest.FlightPoJo())));
        booking.setPassengers(new ArrayList<>(List.of(new AirHelpBookRequest.PassengerPoJo())));
        book.setBooking(booking);
        // The booking at AirHelp, over its Dubbo interface, as the program books there.
        assertTrue(dubbo(AirHelpService.class, "1.0.0").booking(book).isSuccess());

        // Once booked, cancellation succeeds and the provider records the order as cancelled.
        assertEquals("Y", body(check.cancellations(no)));
        assertEquals("cancelled", airHelpStub.state(no));
        // Insurance rows move from 2 to 12, and merchant rows move from 2 to 9.
        assertEquals(12, jdbc.queryForObject("SELECT status FROM insurance_order WHERE insurance_order_no = ?", Integer.class, no + "I"));
        assertEquals(List.of(12, 12), jdbc.queryForList("SELECT status FROM insurance_order_item WHERE insurance_order_no = ?", Integer.class, no + "I"));
        assertEquals(9, jdbc.queryForObject("SELECT status FROM merchant_insurance_order WHERE insurance_order_no = ?", Integer.class, no + "I"));
        assertEquals(9, jdbc.queryForObject("SELECT status FROM merchant_insurance_item WHERE merchant_insurance_order_no = ?", Integer.class, no + "I"));
    }
}
