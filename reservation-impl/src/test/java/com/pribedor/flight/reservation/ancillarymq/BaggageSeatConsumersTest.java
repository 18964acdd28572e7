/*
 * Feeds the flight-side ancillary consumers by sending messages with RocketMQTemplate, then checks
 * the rows they leave. Private helpers seed a trip and its baggage or check-in/seat orders
 * straight into the tables with JdbcTemplate, filling all four layers at once: order, merchant
 * order, items and merchant items. The seat-supplier tests instead create the seat order through
 * the Dubbo booking service and keep a trip through the seat selector service. Each test sends one
 * message and then awaits a status, because a send returns before the consumer has run.
 * Customer-side tables hold OrderStatusEnum product codes and merchant tables hold its supplier
 * codes, so each check uses the code family of its table.
 */
package com.pribedor.flight.reservation.ancillarymq;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest;
import com.pribedor.flight.reservation.ancillary.AncillarySupplierCallsTest;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.ancillary.CheckinSeatReq;
import com.pribedor.flight.reservation.service.AncillaryBookingService;
import com.pribedor.notification.service.DingDingServiceStub;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.service.FlightTicketService;
import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flight-side ancillary consumers (baggage, check-in/seat, Gordian, SZJZ tickets), fed through the real broker. */
class BaggageSeatConsumersTest extends ProgramTest {

    /**
     * Sends to the topics the consumers listen on; a syncSend returns once the broker has accepted
     * the message, not once it has been consumed.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    /**
     * Product-side code for a paid order, used for baggage_order, checkin_seat_order and their
     * items.
     */
    private static final int PAID = OrderStatusEnum.PAYMENT_SUCCESS.getProductOrderCode();
    /**
     * Supplier-side code for the same state, used for the merchant tables.
     */
    private static final int M_PAID = OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode();

    /**
     * Returns the first column of the first row, or null when no row matches, whereas
     * queryForObject throws on an empty result. Awaits use it to poll for a value that may not
     * exist yet, and a row whose column is still NULL also yields null.
     */
    private Object value(String sql, Object... args) {
        List<Object> values = jdbc.queryForList(sql, Object.class, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Reads one status by key; queryForObject throws when the row is missing, so callers pass keys
     * the helpers inserted.
     */
    private Integer status(String table, String column, String no) {
        return jdbc.queryForObject("SELECT status FROM " + table + " WHERE " + column + " = ?", Integer.class, no);
    }

    /**
     * A non-after-sale payment notification for 60.00 USD on the given order; the other three
     * fields are left null.
     */
    private static PaymentNotification paid(String orderNo) {
        PaymentNotification notification = PaymentNotification.create(orderNo, null, null, null, "60.00", "USD");
        notification.setAfterSale(false);
        return notification;
    }

    /** Two passengers (an adult and a child) with ids orderNo-P1/-P2, one segment on flight orderNo-F1 of supplier order orderNoFT01SP01, a contact. */
    private void trip(String orderNo) {
        // Both passengers share biz number orderNo-B; their card numbers are orderNo + "C1" and
        // orderNo + "C2".
        jdbc.update("INSERT INTO t_order_passenger (passenger_id, order_no, biz_no, first_name, last_name, passenger_type, passenger_gender, birthday, country_code, card_type, card_no) VALUES "
                + "(?,?,?,'ANNA','LEE','ADT','FEMALE','1990-03-07','US','Passport',?),(?,?,?,'TOM','LEE','CHD','MALE','2015-06-01','US','Passport',?)",
                orderNo + "-P1", orderNo, orderNo + "-B", orderNo + "C1", orderNo + "-P2", orderNo, orderNo + "-B", orderNo + "C2");
        // The flight's arrival uses the compact yyyyMMddHHmm form, while the segment below uses
        // full timestamps.
        jdbc.update("INSERT INTO t_order_flight (flight_id, order_no, biz_no, trip_type, flight_sequence, arr_airport_code, arr_time) VALUES (?,?,?,'one way',1,'LHR','202701101830')",
                orderNo + "-F1", orderNo, orderNo + "-B");
        // The segment's supplier number, orderNo + "FT01SP01", is the one the ticket-info test
        // names as its supplier order.
        jdbc.update("INSERT INTO t_order_segment (segment_id, order_no, biz_no, biz_supplier_no, flight_id, carrier, flight_no, operating_flight_no, dep_airport_code, arr_airport_code, dep_date_time, arr_date_time) "
                + "VALUES (?,?,?,?,?,'BA','BA178','BA178','JFK','LHR','2027-01-10 08:00:00','2027-01-10 18:30:00')",
                orderNo + "-S1", orderNo, orderNo + "-B", orderNo + "FT01SP01", orderNo + "-F1");
        jdbc.update("INSERT INTO t_order_contact (order_no, biz_no, email, area_code, mobile) VALUES (?,?,'anna@example.com','1','5550100')", orderNo, orderNo + "-B");
    }

    /**
     * Seeds a baggage order with the given product-side status for both passengers; provider and
     * provider order number go on the merchant order, and each item prices one 23 kg piece at
     * 30.00.
     */
    private void baggageOrder(String orderNo, String baggageOrderNo, String merchantNo, String provider, String providerOrderNo, int status) {
        // The merchant rows take the matching supplier code, so both sides start in the same
        // state.
        int supplierStatus = OrderStatusEnum.fromProductOrderCode(status).getSupplierOrderCode();
        jdbc.update("INSERT INTO baggage_order (baggage_order_no, order_no, status, logical_delete) VALUES (?,?,?,0)", baggageOrderNo, orderNo, status);
        jdbc.update("INSERT INTO merchant_baggage_order (merchant_baggage_order_no, baggage_order_no, provider_order_no, order_no, provider, currency, is_after_sale, status, logical_delete) VALUES (?,?,?,?,?,'USD',0,?,0)",
                merchantNo, baggageOrderNo, providerOrderNo, orderNo, provider, supplierStatus);
        // One item and one merchant item per passenger, numbered by appending -P1 or -P2 to the
        // order and merchant numbers.
        for (String pax : new String[]{"-P1", "-P2"}) {
            jdbc.update("INSERT INTO baggage_order_item (baggage_no, baggage_order_no, order_no, passenger_no, status, logical_delete) VALUES (?,?,?,?,?,0)", baggageOrderNo + pax, baggageOrderNo, orderNo, orderNo + pax, status);
            jdbc.update("INSERT INTO merchant_baggage_item (merchant_baggage_no, merchant_baggage_order_no, merchant_order_no, merchant_order_no_relate, biz_no, flight_no, passenger_no, provider, baggage_category, "
                            + "rule_detail_map, to_price, status, logical_delete) VALUES (?,?,?,?,?,?,?,?,'Checked_baggage','{\"piece\":\"1\",\"weight\":\"23\",\"way\":\"PIECE\"}',30.00,?,0)",
                    merchantNo + pax, baggageOrderNo, orderNo, merchantNo, orderNo + "-B", orderNo + "-F1", orderNo + pax, provider, supplierStatus);
        }
    }

    /**
     * Seeds a paid check-in/seat order orderNo-CK with merchant order orderNo-MCK for both
     * passengers. Each merchant item is priced 12.50 with trip hash "hash-1"; tripId becomes
     * provider_no and may be null.
     */
    private void checkinSeatOrder(String orderNo, String provider, String tripId) {
        jdbc.update("INSERT INTO checkin_seat_order (checkin_seat_order_no, order_no, status, is_ancillary_bundle, logical_delete) VALUES (?,?,?,0,0)", orderNo + "-CK", orderNo, PAID);
        jdbc.update("INSERT INTO merchant_checkin_seat_order (merchant_checkin_seat_order_no, checkin_seat_order_no, order_no, provider, provider_no, currency, is_after_sale, status, logical_delete) VALUES (?,?,?,?,?,'USD',0,?,0)",
                orderNo + "-MCK", orderNo + "-CK", orderNo, provider, tripId, M_PAID);
        int type = 1;
        for (String pax : new String[]{"-P1", "-P2"}) {
            jdbc.update("INSERT INTO checkin_seat_order_item (checkin_seat_no, checkin_seat_order_no, order_no, passenger_no, status, logical_delete) VALUES (?,?,?,?,?,0)",
                    orderNo + "-CK" + pax, orderNo + "-CK", orderNo, orderNo + pax, PAID);
            // The adult checks in (type 1), the child picks a window seat (type 2).
            jdbc.update("INSERT INTO merchant_checkin_seat_item (merchant_checkin_seat_no, merchant_checkin_seat_order_no, order_no, merchant_order_no_relate, passenger_no, segment_no, checkin_seat_item_type, seat_type, "
                            + "to_price, provider, trip_state_hash, status, logical_delete) VALUES (?,?,?,?,?,?,?,'WINDOW',12.50,?,'hash-1',?,0)",
                    orderNo + "-MCK" + pax, orderNo + "-CK", orderNo, orderNo + "-MCK", orderNo + pax, orderNo + "-S1", type++, provider, M_PAID);
        }
    }

    /** The customer's Gordian seats (trip tripId) for both passengers, ordered through the program; answers the seat order number. */
    private String gordianSeatOrder(String orderNo, String tripId) {
        List<CheckinSeatReq> seats = new ArrayList<>();
        for (String pax : new String[]{"-P1", "-P2"}) {
            // Each seat starts from the shared builder, so it is bound to the trip through its
            // provider order number.
            CheckinSeatReq seat = AncillarySupplierCallsTest.gordianSeat(orderNo, pax, tripId);
            // The segment is set to the hyphenated orderNo-S1, the segment id that trip() inserts.
            seat.setSegmentNo(orderNo + "-S1");
            seats.add(seat);
        }
        // The order number is taken from the business object without checking the result's success
        // flag.
        return dubbo(AncillaryBookingService.class, "1.0.0").createCheckinSeatOrder(AncillaryOrdersTest.seatOrder(orderNo, seats)).getBusinessObject();
    }

    /** A Gordian trip whose basket holds one valid item of the given type per passenger. */
    private void gordianTrip(String tripId, String orderNo, String productType) {
        GordianGetTripResponse trip = new GordianGetTripResponse();
        // Supplier passengers g1 and g2 point to orderNo-P1 and orderNo-P2 through their metadata.
        trip.setPassengers(new ArrayList<>(List.of(gordianPassenger("g1", orderNo + "-P1"), gordianPassenger("g2", orderNo + "-P2"))));
        BasketItem.Validity valid = new BasketItem.Validity();
        valid.setStatus("valid");
        // Both basket items share one Validity instance, so changing it changes both; the
        // collections are mutable copies of the List.of and Map.of values.
        trip.setBasket(new HashMap<>(Map.of("b1", basketItem(productType, orderNo, "g1", valid), "b2", basketItem(productType, orderNo, "g2", valid))));
        // Kept under tripId, the id the fulfilment messages name.
        dubbo(GordianSeatSelectorService.class, "1.0.0").keepTrip(tripId, trip);
    }

    /**
     * Matches the supplier-calls helper of the same name, but uses a mutable HashMap for metadata;
     * the type is spelled out because Passenger is not imported here.
     */
    private static com.pribedor.provider.aggregator.model.gordian.Passenger gordianPassenger(String id, String passengerNo) {
        com.pribedor.provider.aggregator.model.gordian.Passenger passenger = new com.pribedor.provider.aggregator.model.gordian.Passenger();
        passenger.setPassengerId(id);
        passenger.setMetadata(new HashMap<>(Map.of("passengerId", passengerNo)));
        return passenger;
    }

    /**
     * Fills both segmentId and journeyId, so the same item shape serves the seat and the bag
     * fulfilment tests; it carries no price.
     */
    private static BasketItem basketItem(String productType, String orderNo, String passengerId, BasketItem.Validity validity) {
        ProductDetails details = new ProductDetails();
        details.setSegmentId(orderNo + "-S1");
        details.setJourneyId("J1");
        details.setPassengerId(passengerId);
        BasketItem item = new BasketItem();
        item.setProductType(productType);
        item.setProductDetails(details);
        item.setValidity(validity);
        return item;
    }

    @Test
    void alterStatusCancelsEveryAncillaryOrderAndTurnsAwayLatePaymentFailure() throws Exception {
        jdbc.update("INSERT INTO t_order_general (order_no, order_status) VALUES ('H11ALT1', ?)", OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // Provider "GH", no provider order number, created but not yet paid.
        baggageOrder("H11ALT1", "H11ALT1-BG", "H11ALT1-MBG", "GH", "", OrderStatusEnum.CREATED_SUCCESSFULLY.getProductOrderCode());
        AncillaryOrderReq cancel = new AncillaryOrderReq();
        cancel.setOrderNo("H11ALT1");
        cancel.setStatus(OrderStatusEnum.CANCELED);
        cancel.setStatusAlterTime(LocalDateTime.now());
        // syncSend returns once the broker holds the message, so the consumer's effect is awaited
        // below.
        rocketMQTemplate.syncSend("Topic_Alter_Status", cancel);
        // Once P2's merchant item shows the cancel, the remaining rows are asserted without
        // further waiting.
        await(() -> status("merchant_baggage_item", "merchant_baggage_no", "H11ALT1-MBG-P2") == OrderStatusEnum.CANCELED.getSupplierOrderCode());
        assertEquals(OrderStatusEnum.CANCELED.getProductOrderCode(), status("baggage_order", "baggage_order_no", "H11ALT1-BG"));
        assertEquals(OrderStatusEnum.CANCELED.getProductOrderCode(), status("baggage_order_item", "baggage_no", "H11ALT1-BG-P1"));
        assertEquals(OrderStatusEnum.CANCELED.getSupplierOrderCode(), status("merchant_baggage_order", "merchant_baggage_order_no", "H11ALT1-MBG"));

        // A payment failure after the order was paid is turned away with an alert; nothing changes.
        jdbc.update("INSERT INTO t_order_general (order_no, order_status) VALUES ('H11ALT2', ?)", OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
        // Seeded already paid, on a general order that is also paid.
        baggageOrder("H11ALT2", "H11ALT2-BG", "H11ALT2-MBG", "GH", "", PAID);
        AncillaryOrderReq failed = new AncillaryOrderReq();
        failed.setOrderNo("H11ALT2");
        failed.setStatus(OrderStatusEnum.PAYMENT_FAILED);
        rocketMQTemplate.syncSend("Topic_Alter_Status", failed);
        // The alert is looked for in the notification stub's static SENT record; the trailing
        // space after the order number keeps a longer order number from matching.
        await(() -> DingDingServiceStub.SENT.stream().anyMatch(s -> s.text().contains("orderNo: H11ALT2 ")));
        // The baggage order is still PAID after the alert.
        assertEquals(PAID, status("baggage_order", "baggage_order_no", "H11ALT2-BG"));
    }

    @Test
    void paidBaggageIsOrderedFromTheSupplier() throws Exception {
        // The general order carries a trace id; no order status is set here.
        jdbc.update("INSERT INTO t_order_general (order_no, trace_id) VALUES ('H11BG', 'trace-h11bg')");
        jdbc.update("INSERT INTO t_order_biz_air (biz_no, order_no, splicing_tag) VALUES ('H11BG-B', 'H11BG', 0)");
        // The supplier order row provides the supplier order number and session id for the baggage
        // request.
        jdbc.update("INSERT INTO t_order_biz_air_supplier (biz_no, biz_supplier_no, order_no, supplier, supplier_order_no, order_session_id) VALUES ('H11BG-B', 'H11BG-BS', 'H11BG', 'GloryHoliday', 'GHSUP-1', 'sess-1')");
        trip("H11BG");
        baggageOrder("H11BG", "H11BG-BG", "H11BG-MBG", "GH", "", PAID);
        // The payment notification goes to the baggage topic; its amount is not checked
        // afterwards.
        rocketMQTemplate.syncSend("Topic_Order_Baggage", paid("H11BG"));
        // A supplier other than JustGo confirms at once: the order is issued under the supplier's aux order number.
        await(() -> status("baggage_order", "baggage_order_no", "H11BG-BG") == OrderStatusEnum.ISSUED.getProductOrderCode());
        assertEquals(OrderStatusEnum.ISSUED.getSupplierOrderCode(), status("merchant_baggage_item", "merchant_baggage_no", "H11BG-MBG-P2"));
        // The provider order number, empty when seeded, now holds a value starting with "BG".
        assertTrue(((String) value("SELECT provider_order_no FROM merchant_baggage_order WHERE merchant_baggage_order_no = 'H11BG-MBG'")).startsWith("BG"));
    }

    @Test
    void baggageCallbackIssuesTheMatchedOrderAndDropsAnUnknownOne() throws Exception {
        // Two orders already ISSUING, each with its own provider order number, GHX1 and GHX2.
        baggageOrder("H11CB1", "H11CB1-BG", "H11CB1-MBG", "GH", "GHX1", OrderStatusEnum.ISSUING.getProductOrderCode());
        baggageOrder("H11CB2", "H11CB2-BG", "H11CB2-MBG", "GH", "GHX2", OrderStatusEnum.ISSUING.getProductOrderCode());
        // Both on one queue, consumed in order: once the second took effect, the first (unknown provider order) was seen.
        rocketMQTemplate.syncSendOrderly("GH_Baggage_Result", "{\"orderNumber\":\"H11CB2-MBG\",\"auxOrderNo\":\"NOPE\",\"status\":\"Failure\"}", "h11");
        // Matches merchant order H11CB1-MBG and provider order GHX1 with status Success.
        rocketMQTemplate.syncSendOrderly("GH_Baggage_Result", "{\"orderNumber\":\"H11CB1-MBG\",\"auxOrderNo\":\"GHX1\",\"status\":\"Success\"}", "h11");
        await(() -> status("merchant_baggage_item", "merchant_baggage_no", "H11CB1-MBG-P2") == OrderStatusEnum.ISSUED.getSupplierOrderCode());
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), status("baggage_order", "baggage_order_no", "H11CB1-BG"));
        // Exactly one row: the merchant order is ISSUED and has an issued time.
        assertEquals(1, ((Number) value("SELECT COUNT(*) FROM merchant_baggage_order WHERE merchant_baggage_order_no = 'H11CB1-MBG' AND issued_time IS NOT NULL AND status = ?", OrderStatusEnum.ISSUED.getSupplierOrderCode())).intValue());
        // The unmatched order stays ISSUING.
        assertEquals(OrderStatusEnum.ISSUING.getProductOrderCode(), status("baggage_order", "baggage_order_no", "H11CB2-BG"));
    }

    @Test
    void paidCheckInAndSeatAreOrderedFromTheSupplier() throws Exception {
        // No general order row is seeded in this test; the supplier row gives the supplier order
        // number and session.
        jdbc.update("INSERT INTO t_order_biz_air_supplier (biz_no, biz_supplier_no, order_no, supplier, supplier_order_no, order_session_id) VALUES ('H11CS-B', 'H11CS-BS', 'H11CS', 'GloryHoliday', 'GHSUP-2', 'sess-2')");
        trip("H11CS");
        // Provider "GH" and no trip id, so provider_no starts out null.
        checkinSeatOrder("H11CS", "GH", null);
        rocketMQTemplate.syncSend("Topic_Order_CheckInSeat", paid("H11CS"));
        await(() -> status("checkin_seat_order", "checkin_seat_order_no", "H11CS-CK") == OrderStatusEnum.ISSUED.getProductOrderCode());
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), status("checkin_seat_order_item", "checkin_seat_no", "H11CS-CK-P2"));
        assertEquals(OrderStatusEnum.ISSUED.getSupplierOrderCode(), status("merchant_checkin_seat_item", "merchant_checkin_seat_no", "H11CS-MCK-P1"));
        // provider_no now starts with "CS", and the merchant order has an issued time.
        assertTrue(((String) value("SELECT provider_no FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = 'H11CS-MCK' AND issued_time IS NOT NULL")).startsWith("CS"));
    }

    @Test
    void aBundledCheckInReplacesTheStandaloneOneWhoseOrderKeepsItsSeatPrice() throws Exception {
        jdbc.update("INSERT INTO t_order_biz_air_supplier (biz_no, biz_supplier_no, order_no, supplier, supplier_order_no, order_session_id) VALUES ('H11CB-B', 'H11CB-BS', 'H11CB', 'GloryHoliday', 'GHSUP-3', 'sess-3')");
        trip("H11CB");
        checkinSeatOrder("H11CB", "GH", null);
        // The standalone items carry zero profit.
        jdbc.update("UPDATE checkin_seat_order_item SET item_profit = 0 WHERE checkin_seat_order_no = 'H11CB-CK'");
        // The bundle checks the adult in once more.
        jdbc.update("INSERT INTO checkin_seat_order (checkin_seat_order_no, order_no, status, is_ancillary_bundle, logical_delete) VALUES ('H11CB-CKB', 'H11CB', ?, 1, 0)", PAID);
        // The bundle's merchant order has no provider_no, and its only item is the adult check-in
        // below.
        jdbc.update("INSERT INTO merchant_checkin_seat_order (merchant_checkin_seat_order_no, checkin_seat_order_no, order_no, provider, currency, is_after_sale, status, logical_delete) VALUES ('H11CB-MCKB', 'H11CB-CKB', 'H11CB', 'GH', 'USD', 0, ?, 0)", M_PAID);
        // One check-in item for the adult (type 1) at 12.50, matching the standalone adult item.
        jdbc.update("INSERT INTO merchant_checkin_seat_item (merchant_checkin_seat_no, merchant_checkin_seat_order_no, order_no, merchant_order_no_relate, passenger_no, segment_no, checkin_seat_item_type, to_price, provider, status, logical_delete) "
                + "VALUES ('H11CB-MCKB-P1', 'H11CB-CKB', 'H11CB', 'H11CB-MCKB', 'H11CB-P1', 'H11CB-S1', 1, 12.50, 'GH', ?, 0)", M_PAID);
        rocketMQTemplate.syncSend("Topic_Order_CheckInSeat", paid("H11CB"));
        // Waits until sale_price is non-null; value returns null both while the row is missing and
        // while the column is NULL.
        await(() -> value("SELECT sale_price FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = 'H11CB-MCK'") != null);
        // The standalone check-in is zeroed; its order keeps the child's seat at 12.50.
        assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) value("SELECT sale_price FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = 'H11CB-MCK'")));
        // The adult's standalone check-in item drops from 12.50 to 0, so of the 25.00 the two
        // items were seeded with, only the child's 12.50 remains in the sale price checked above.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("SELECT to_price FROM merchant_checkin_seat_item WHERE merchant_checkin_seat_no = 'H11CB-MCK-P1'")));
        // The bundle's adult check-in is issued in place of the standalone one.
        assertEquals(OrderStatusEnum.ISSUED.getSupplierOrderCode(), status("merchant_checkin_seat_item", "merchant_checkin_seat_no", "H11CB-MCKB-P1"));
    }

    @Test
    void gordianSeatFulfilmentOrdersTheValidBasket() throws Exception {
        trip("H11GF");
        // Tickets for both passengers on segment H11GF-S1 share one PNR.
        jdbc.update("INSERT INTO t_order_ticket (order_no, segment_id, passenger_id, pnr) VALUES ('H11GF','H11GF-S1','H11GF-P1','PNRGF1'),('H11GF','H11GF-S1','H11GF-P2','PNRGF1')");
        // The general order carries USD as its currency.
        jdbc.update("INSERT INTO t_order_general (order_no, order_status, order_currency) VALUES ('H11GF', ?, 'USD')", OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // Created through the booking service, so the seat order is bound to trip TRIP-H11GF.
        String seatOrderNo = gordianSeatOrder("H11GF", "TRIP-H11GF");
        // The basket holds one valid seat per passenger, so every seat of the order has a basket
        // item.
        gordianTrip("TRIP-H11GF", "H11GF", "seat");
        // The message names only the order and the trip; the seat details come from the kept trip.
        rocketMQTemplate.syncSend("Gordian_Fulfill_Topic", "{\"orderNo\":\"H11GF\",\"tripId\":\"TRIP-H11GF\"}");
        await(() -> status("checkin_seat_order", "checkin_seat_order_no", seatOrderNo) == OrderStatusEnum.ISSUING.getProductOrderCode());
        // The merchant order number is the seat order number plus "SP01".
        assertEquals(OrderStatusEnum.ISSUING.getSupplierOrderCode(), status("merchant_checkin_seat_order", "merchant_checkin_seat_order_no", seatOrderNo + "SP01"));
        assertEquals(OrderStatusEnum.ISSUING.getSupplierOrderCode(), value("SELECT status FROM merchant_checkin_seat_item WHERE passenger_no = 'H11GF-P2'"));
    }

    @Test
    void gordianCallbackIssuesTheSeatsAndTheOrder() throws Exception {
        // Seeded with provider "gordian" and provider_no set to the trip id the callback names.
        checkinSeatOrder("H11GC", "gordian", "TRIP-H11GC");
        // Gordian writes segment ids with hyphens; the items hold them without.
        jdbc.update("UPDATE merchant_checkin_seat_item SET segment_no = 'H11GCS1' WHERE order_no = 'H11GC'");
        // Seats 12A and 12B go to g1 and g2, which the metadata maps to passengers P1 and P2.
        String callback = JSON.toJSONString(Map.of("event", "fulfillment_completed", "trip", Map.of(
                "tripId", "TRIP-H11GC",
                "journeys", List.of(Map.of("journeyId", "J1", "segments", List.of(Map.of("segmentId", "H11GC-S1")))),
                "passengers", List.of(Map.of("passengerId", "g1", "metadata", Map.of("passengerId", "H11GC-P1")),
                        Map.of("passengerId", "g2", "metadata", Map.of("passengerId", "H11GC-P2"))),
                "orders", Map.of(
                        "o1", Map.of("productType", "seat", "status", "fulfilled", "productDetails", Map.of("segmentId", "H11GC-S1", "passengerId", "g1", "row", 12, "column", "A")),
                        "o2", Map.of("productType", "seat", "status", "fulfilled", "productDetails", Map.of("segmentId", "H11GC-S1", "passengerId", "g2", "row", 12, "column", "B"))))));
        // The JSON string is sent as it is to the callback topic.
        rocketMQTemplate.syncSend("gordian_callback_topic", callback);
        await(() -> status("checkin_seat_order", "checkin_seat_order_no", "H11GC-CK") == OrderStatusEnum.ISSUED.getProductOrderCode());
        // P2's merchant item is issued at 12B, taken from order o2.
        assertEquals("12B", value("SELECT CONCAT(seat_map_row, seat_map_column) FROM merchant_checkin_seat_item WHERE merchant_checkin_seat_no = 'H11GC-MCK-P2' AND status = ?", OrderStatusEnum.ISSUED.getSupplierOrderCode()));
        assertEquals(OrderStatusEnum.ISSUED.getSupplierOrderCode(), status("merchant_checkin_seat_order", "merchant_checkin_seat_order_no", "H11GC-MCK"));
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), status("checkin_seat_order_item", "checkin_seat_no", "H11GC-CK-P1"));
    }

    @Test
    void gordianBaggageFulfilmentOrdersTheValidBasket() throws Exception {
        trip("H11GB");
        // Paid baggage order with provider "gordian" and an empty provider order number.
        baggageOrder("H11GB", "H11GB-BG", "H11GB-MBG", "gordian", "", PAID);
        gordianTrip("TRIP-H11GB", "H11GB", "bag");
        // The flight-to-journey map ties flight H11GB-F1 from trip() to journey J1 of the basket
        // items.
        rocketMQTemplate.syncSend("Gordian_Baggage_Fulfill_Topic", JSON.toJSONString(Map.of("orderNo", "H11GB", "merchantBaggageOrderNo", "H11GB-MBG",
                "tripId", "TRIP-H11GB", "flightIdToJourneyIdMap", Map.of("H11GB-F1", "J1"))));
        await(() -> status("baggage_order", "baggage_order_no", "H11GB-BG") == OrderStatusEnum.ISSUING.getProductOrderCode());
        // The trip id has replaced the empty provider order number.
        assertEquals("TRIP-H11GB", value("SELECT provider_order_no FROM merchant_baggage_order WHERE merchant_baggage_order_no = 'H11GB-MBG'"));
        assertEquals(OrderStatusEnum.ISSUING.getSupplierOrderCode(), status("merchant_baggage_item", "merchant_baggage_no", "H11GB-MBG-P1"));
    }

    @Test
    void szjzTicketInfoFillsTheTicketsAndIssuesTheSupplierOrder() throws Exception {
        trip("H11SZ");
        // Supplier order SZ-H11SZ starts at the supplier-side ISSUING code; its biz supplier
        // number matches the segment that trip() inserted.
        jdbc.update("INSERT INTO t_order_biz_air_supplier (biz_no, biz_supplier_no, order_no, supplier, supplier_order_no, order_status) VALUES ('H11SZ-B', 'H11SZFT01SP01', 'H11SZ', 'JustGo', 'SZ-H11SZ', ?)",
                OrderStatusEnum.ISSUING.getSupplierOrderCode());
        // Two tickets with no ticket number or PNR yet.
        jdbc.update("INSERT INTO t_order_ticket (order_no, biz_no, biz_supplier_no, segment_id, passenger_id) VALUES ('H11SZ','H11SZ-B','H11SZFT01SP01','H11SZ-S1','H11SZ-P1'),('H11SZ','H11SZ-B','H11SZFT01SP01','H11SZ-S1','H11SZ-P2')");
        // The program's request for ticketing, as the supplier got it.
        TicketRequest ticketing = new TicketRequest();
        ticketing.setOrderNo("SZ-H11SZ");
        ticketing.setPlatformOrderNo("H11SZFT01SP01");
        ticketing.setProvideCode("JustGo");
        // Ticketing is requested through the Dubbo flight ticket service before the info message
        // is sent.
        assertTrue(dubbo(FlightTicketService.class, "1.0.0").ticket(ticketing).isSuccess());
        // The message body is only the biz supplier number.
        rocketMQTemplate.syncSend("SZJZ_ORDER_INFO", "H11SZFT01SP01");
        // Awaits the supplier-side ISSUED code on the supplier order; the cast unboxes the value
        // for ==, so a null value would throw on unboxing.
        await(() -> OrderStatusEnum.ISSUED.getSupplierOrderCode() == (Integer) value("SELECT order_status FROM t_order_biz_air_supplier WHERE biz_supplier_no = 'H11SZFT01SP01'"));
        // Both tickets now have a number starting with "999-", an air PNR and a fill-back time.
        assertEquals(2, ((Number) value("SELECT COUNT(*) FROM t_order_ticket WHERE biz_supplier_no = 'H11SZFT01SP01' AND ticket_no LIKE '999-%' AND air_pnr IS NOT NULL AND fillback_time IS NOT NULL")).intValue());
    }
}
