/*
 * Exercises the after-sale and schedule-change services the way a remote caller would: through
 * Dubbo references to the program's own port, on bookings that IssuedOrderFixture writes straight
 * into the tables. Each test takes a fresh order number and calls the service. It then checks both
 * the returned ReservationResult and the rows the call should have written. For some paths it also
 * checks the robot posts caught by the local receiver or the booking's status at the supplier. A
 * refund takes two calls in order: autoRefundCalculatePrice runs first, and its refundPriceId is
 * copied onto the request before autoRefund. Refusals are checked through business result codes
 * such as 10001 and 10060, not through exceptions.
 */
package com.pribedor.flight.reservation.aftersale;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeReq;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeSegmentInfo;
import com.pribedor.flight.reservation.model.req.refund.NoticeRefundRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.OrderRefundProductDto;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;
import com.pribedor.flight.reservation.service.AfterSaleService;
import com.pribedor.flight.reservation.service.FlightCommonService;
import com.pribedor.flight.reservation.service.FlightScheduleChangeService;
import com.pribedor.payment.service.OrderService;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.service.FlightOrderService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AfterSaleService and FlightScheduleChangeService over Dubbo, on issued bookings written as rows. */
class AfterSaleServiceTest extends IssuedOrderFixture {

    /**
     * Both references are rebuilt before every test by references(), each against version 1.0.0 on
     * the program's Dubbo port.
     */
    private AfterSaleService afterSale;
    private FlightScheduleChangeService scheduleChange;

    @BeforeEach
    void references() {
        afterSale = dubbo(AfterSaleService.class, "1.0.0");
        scheduleChange = dubbo(FlightScheduleChangeService.class, "1.0.0");
    }

    @Test
    void commitOrderSetsAfterSaleBitsAndEditOrderStatusChangesTheRecord() {
        String no = "H12CO1";
        issuedOrder(no);
        AfterSaleCommitReq refund = new AfterSaleCommitReq().setOrderNo(no).setRecordOrderNo(no + "REF01").setRecordTime(LocalDateTime.now())
                .setPassengerName("[\"WANG/LEI\",\"WANG/MEI\"]").setRecordType("Voluntary").setRecordStatus("Created").setAfterSaleType(1);
        assertTrue(afterSale.commitOrder(refund).isSuccess());
        assertTrue(afterSale.commitOrder(new AfterSaleCommitReq().setOrderNo(no).setRecordOrderNo(no + "SC01").setAfterSaleType(3)).isSuccess());
        // Each after-sale type sets its own bit: type 1 gives 1 and type 3 gives 4. The assertion
        // expects exactly these two bits, so the column holds 5.
        assertEquals(1 | 4, jdbc.queryForObject("SELECT order_after_sale FROM t_order_general WHERE order_no=?", Integer.class, no));

        // Only the record number and the new status are sent. The passenger names and the type
        // checked below must survive from the earlier commit.
        assertTrue(afterSale.editOrderStatus(new AfterSaleCommitReq().setRecordOrderNo(no + "REF01").setRecordStatus("Refunded")).isSuccess());
        Map<String, Object> record = jdbc.queryForMap("SELECT * FROM t_order_record WHERE record_order_no=?", no + "REF01");
        assertEquals("Refunded", record.get("record_status"));
        assertEquals("[\"WANG/LEI\",\"WANG/MEI\"]", record.get("passenger_name"));
        assertEquals(1, record.get("after_sale_type"));

        // An unknown order or record number is refused.
        assertEquals(10001, afterSale.commitOrder(new AfterSaleCommitReq().setOrderNo("H12NONE").setAfterSaleType(1)).getBusinessResultCode());
        assertEquals(10001, afterSale.editOrderStatus(new AfterSaleCommitReq().setRecordOrderNo("H12NONE").setRecordStatus("x")).getBusinessResultCode());
        // The two records come from the two successful commits; the refused calls added none.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM t_order_record WHERE order_no=?", Integer.class, no));
    }

    @Test
    void getAvailableRefundInfoLeavesOutPassengersWithARefundUnlessRejected() {
        String no = "H12AV1";
        issuedOrder(no);
        // The refund for P1 is written with 2 and the one for P2 with 4, the status that a denial
        // sets in the commitRefundStatus test. The result keeps a single passenger, MEI.
        refundRows(no, no + "REF01", 2, "1", "P1");
        refundRows(no, no + "REF02", 4, "1", "P2");
        // The refunds recorded on the order, as the refund desk records them.
        assertTrue(afterSale.commitOrder(new AfterSaleCommitReq().setOrderNo(no).setRecordOrderNo(no + "REF01").setAfterSaleType(1)).isSuccess());

        // The attachment rides on the next Dubbo call from this thread, so the airport and city
        // names asserted below are the English ones.
        RpcContext.getClientAttachment().setAttachment("lang", "en");
        ReservationResult<AvailableRefundOrder> result = afterSale.getAvailableRefundInfo(no, no + "FT01");
        AvailableRefundOrder available = result.getBusinessObject();
        List<Flight> flights = available.getJourney().getFlights();
        // Both flights of the booking come back in order by id, and the first reports hasBoard 0.
        assertEquals(List.of(no + "F1", no + "F2"), flights.stream().map(Flight::getFlightId).collect(Collectors.toList()));
        assertEquals(0, flights.get(0).getHasBoard());
        assertEquals("CA938", flights.get(1).getSegments().get(0).getFlightNumber());
        assertEquals("Beijing Capital International Airport", flights.get(0).getSegments().get(0).getDepAirportName());
        assertEquals("London", flights.get(0).getSegments().get(0).getArrCityName());
        List<Passenger> passengers = available.getPassengers();
        assertEquals(1, passengers.size());
        assertEquals("MEI", passengers.get(0).getFirstName());
        assertEquals(1L, passengers.get(0).getAgeType());
        assertEquals("F", passengers.get(0).getGender());

        // An order number that does not exist gives 10060 here, not the 10001 that the other
        // methods answer with.
        assertEquals(10060, afterSale.getAvailableRefundInfo("H12NONE", "H12NONEB").getBusinessResultCode());
    }

    @Test
    void autoRefundWritesTheRefundAndSubmitsItToTheSupplier() throws Exception {
        String no = "H12AR1";
        String supplierNo = issuedOrder(no);
        // Records a STRIPE payment for the booking through the payment service. The refund row
        // later carries STRIPE as its gateway.
        dubbo(OrderService.class, "1.0.0").keepPayment(no, "STRIPE");
        RefundInfoRequest request = refundRequest(no).setRemark("plans changed");
        RefundInfoPriceInfo price = afterSale.autoRefundCalculatePrice(request).getBusinessObject();
        assertEquals(1, price.getAdtCount());
        assertAmount("30", price.getRefundAdtPriceInfo().getCancellationFee());
        assertAmount("20", price.getRefundChdPriceInfo().getCancellationFee());
        assertAmount("18.40", price.getRefundAdtPriceInfo().getServiceFee());
        // (200 + 50 - 30 - 18.40) EUR at 1/0.92, carried up to cents.
        assertAmount("219.14", price.getRefundAdtPayPrice());
        assertAmount("383.913042864", price.getPayTotalPrice());
        assertAmount("205", price.getSupplierAdtPrice());
        assertEquals("USD", price.getPayCurrency());
        // The id returned by the calculation goes onto the request, here and on the refused
        // request below.
        request.setRefundPriceId(price.getRefundPriceId());

        // A passenger who is not on the order is refused before anything is written.
        ReservationResult<String> refused = afterSale.autoRefund(refundRequest(no).setPassengerIds(list(no + "P9"))
                .setRefundPriceId(request.getRefundPriceId()));
        // The refused request reuses the same price id, so the only difference is the passenger
        // P9, who is not on the booking.
        assertEquals(10001, refused.getBusinessResultCode());

        ReservationResult<String> result = afterSale.autoRefund(request);
        assertTrue(result.isSuccess());
        // The service answers with the original order number, not with the refund number it
        // creates.
        assertEquals(no, result.getBusinessObject());
        String refundNo = no + "REF01";
        Map<String, Object> refund = jdbc.queryForMap("SELECT * FROM t_order_refund WHERE order_no=?", no);
        assertEquals(refundNo, refund.get("refund_order_no"));
        assertEquals(1, refund.get("order_status"));
        assertAmount("383.93", refund.get("user_total"));
        assertEquals("STRIPE", refund.get("gate_way_type"));
        assertEquals("[\"WANG/LEI\",\"WANG/MEI\"]", refund.get("refund_user"));
        List<Map<String, Object>> products = jdbc.queryForList(
                "SELECT * FROM t_order_refund_product WHERE refund_order_no=? ORDER BY passenger_id", refundNo);
        assertEquals(2, products.size());
        assertAmount("219.14", products.get(0).get("refund_amount"));
        // refund_amount_search is the pay price taken back to EUR: 219.14 × 0.92 = 201.6088.
        assertAmount("201.6088", products.get(0).get("refund_amount_search"));
        assertAmount("20", products.get(1).get("refund_fee"));
        // The second product row carries the child cancellation fee of 20 quoted above, and its
        // status is 2.
        assertEquals(2, products.get(1).get("order_status"));
        List<Map<String, Object>> tickets = jdbc.queryForList(
                "SELECT * FROM t_order_refund_ticket WHERE refund_order_no=? ORDER BY refund_amount DESC", refundNo);
        assertEquals(List.of(2, 2), tickets.stream().map(t -> t.get("order_status")).collect(Collectors.toList()));
        // Sorted by amount, the larger ticket matches the supplier adult price of 205 quoted
        // above.
        assertAmount("205", tickets.get(0).get("refund_amount"));
        assertAmount("155", tickets.get(1).get("refund_amount"));
        assertEquals("PEK-LHR;LHR-PEK", tickets.get(0).get("journey"));
        assertEquals("Voluntary", jdbc.queryForObject("SELECT record_type FROM t_order_record WHERE record_order_no=?", String.class, refundNo));
        assertEquals(1, jdbc.queryForObject("SELECT order_after_sale FROM t_order_general WHERE order_no=?", Integer.class, no));
        // The rate saved under the refund number is 1/0.92 written with eight decimals.
        assertEquals("1.08695652", jdbc.queryForObject("SELECT rate FROM t_order_rate WHERE order_no=? AND ori_currency='EUR'", String.class, refundNo));
        assertEquals("plans changed", jdbc.queryForObject("SELECT remark_content FROM t_order_remark WHERE order_no=?", String.class, refundNo));

        OrderInfoRequest supplierOrder = new OrderInfoRequest();
        supplierOrder.setOrderNo(supplierNo);
        // The booking at the supplier is found by the number issuedOrder returned, and after the
        // refund it must read status 1.
        assertEquals(1, dubbo(FlightOrderService.class, "1.0.0").getOrder(supplierOrder).getBusinessObject().getStatus());
        // The refund robot post, picked out by access_token=refund, must name the refund number
        // and its automatic submission.
        assertTrue(POSTS.stream().anyMatch(d -> d[0].contains("access_token=refund")
                && d[1].contains("退票订单号为" + refundNo + "，已自动提交给Gloryholiday")));
    }

    @Test
    void autoRefundOfAPremiumOrderWithin22HoursIsAFreeRefundAtTheRateStoredOnTheOrder() {
        String no = "H12PR1";
        issuedOrder(no);
        // A Premium offer created two hours ago falls inside the 22-hour window named by the test.
        jdbc.update("UPDATE t_order_biz_air SET offer_type='Premium', create_time=? WHERE order_no=?", LocalDateTime.now().minusHours(2), no);
        // The rate stored on the order by getOrderExchangeRate: a rate without its source.
        dubbo(FlightCommonService.class, "1.0.0").getOrderExchangeRate("EUR", "USD", no);
        // Both passenger types get a free refund penalty with fee 0 in the 24-hour field.
        jdbc.update("UPDATE t_order_segment SET penalty_info_twenty_four_free=? WHERE order_no=?",
                "[{\"passengerType\":\"ADT\",\"penaltyCategory\":\"REFUND\",\"penaltyStatus\":\"F\",\"penaltyFee\":0},"
                        + "{\"passengerType\":\"CHD\",\"penaltyCategory\":\"REFUND\",\"penaltyStatus\":\"F\",\"penaltyFee\":0}]", no);
        RefundInfoRequest request = refundRequest(no);
        RefundInfoPriceInfo price = afterSale.autoRefundCalculatePrice(request).getBusinessObject();
        // With no fees deducted, (200 + 50) / 0.92 = 271.739, carried up to 271.74.
        assertAmount("271.74", price.getRefundAdtPayPrice());
        request.setRefundPriceId(price.getRefundPriceId());

        assertTrue(afterSale.autoRefund(request).isSuccess());
        Map<String, Object> refund = jdbc.queryForMap("SELECT * FROM t_order_refund WHERE order_no=?", no);
        // The refund type is stored as the string "6", not the 1 the request carried.
        assertEquals("6", refund.get("refund_type"));
        assertAmount("478.27", refund.get("user_total"));
        assertEquals("1.08695652", jdbc.queryForObject("SELECT rate FROM t_order_rate WHERE order_no=? AND ori_currency='EUR'",
                String.class, no + "REF01"));
        // The robot message names the 24-hour refund and the refund number.
        assertTrue(POSTS.stream().anyMatch(d -> d[1].contains("用户提交了24-Hour Worry-Free Refund退票，退票订单号为" + no + "REF01，已自动提交")));
    }

    @Test
    void autoRefundOfEveryPassengerRefundsTheOrderLevelInsurance() {
        String no = "H12AI1";
        issuedOrder(no);
        insert("insurance_order", "insurance_order_no", no + "INS01", "order_no", no, "logical_delete", 0);
        insert("insurance_order_item", "insurance_no", no + "I1", "insurance_order_no", no + "INS01", "order_no", no,
                "insurance_type", "FLIGHT_NOTIFICATIONS", "sale_price", 5, "logical_delete", 0);
        insert("merchant_insurance_order", "merchant_insurance_order_no", no + "INS01SP01", "insurance_order_no", no + "INS01",
                "order_no", no, "provider", "TripAdd", "currency", "USD", "logical_delete", 0);
        insert("merchant_insurance_item", "merchant_insurance_no", no + "MI1", "merchant_insurance_order_no", no + "INS01", "to_price", 4, "logical_delete", 0);
        RefundInfoRequest request = refundRequest(no);
        RefundInfoPriceInfo price = afterSale.autoRefundCalculatePrice(request).getBusinessObject();
        request.setRefundPriceId(price.getRefundPriceId());

        // refundRequest covers both passengers, and a full refund must also add a refund product
        // row for the insurance order INS01.
        assertTrue(afterSale.autoRefund(request).isSuccess());
        assertFalse(jdbc.queryForList("SELECT refund_biz_no FROM t_order_refund_product WHERE refund_order_no=? AND product_order_no=?",
                String.class, no + "REF01", no + "INS01").isEmpty());
    }

    @Test
    void getRefundOrdersAnswersTheFlightRefundsOfTheProduct() {
        String no = "H12RO1";
        issuedOrder(no);
        refundRows(no, no + "REF01", 2, "1", "P1", "P2");
        // REF01 covers two passengers and REF02 covers one with type RFAR, so three product rows
        // are expected in all.
        refundRows(no, no + "REF02", 1, "RFAR", "P1");

        List<OrderRefundProductDto> refunds = afterSale.getRefundOrders(no, no + "FT01").getBusinessObject();
        assertEquals(3, refunds.size());
        Map<String, List<String>> types = refunds.stream().collect(Collectors.groupingBy(OrderRefundProductDto::getRefundOrderNo,
                Collectors.mapping(OrderRefundProductDto::getRefundType, Collectors.toList())));
        // Type "1" comes back as "Voluntary", while "RFAR" is returned as written.
        assertEquals(List.of("Voluntary", "Voluntary"), types.get(no + "REF01"));
        assertEquals(List.of("RFAR"), types.get(no + "REF02"));
        assertEquals("PEK-LHR;LHR-PEK", refunds.get(0).getJourney());

        // A blank order number is refused with 10001 before any lookup result is returned.
        assertEquals(10001, afterSale.getRefundOrders(" ", no + "FT01").getBusinessResultCode());
    }

    @Test
    void commitRefundStatusMovesTicketsAndProductsOnceOnly() {
        String no = "H12CR1";
        issuedOrder(no);
        refundRows(no, no + "REF01", 2, "1", "P1", "P2");
        refundRows(no, no + "REF02", 2, "1", "P2");
        // The serial number is the refund number followed by FT01SP01.
        NoticeRefundRequest refunding = new NoticeRefundRequest().setCommitStatus(1).setRefundSerialNo(no + "REF01FT01SP01");

        assertTrue(afterSale.commitRefundStatus(refunding).isSuccess());
        // Commit status 1 moves both tickets and both products of REF01 from 2 to 5.
        assertEquals(List.of(5, 5), jdbc.queryForList("SELECT order_status FROM t_order_refund_ticket WHERE refund_order_no=?", Integer.class, no + "REF01"));
        assertEquals(List.of(5, 5), jdbc.queryForList("SELECT order_status FROM t_order_refund_product WHERE refund_order_no=?", Integer.class, no + "REF01"));
        // The same notice again is a repeated push.
        assertEquals(10001, afterSale.commitRefundStatus(refunding).getBusinessResultCode());

        // Commit status 2 with a denial reason moves the REF02 ticket and product to 4 and stores
        // the reason.
        assertTrue(afterSale.commitRefundStatus(new NoticeRefundRequest().setCommitStatus(2).setRefundSerialNo(no + "REF02FT01SP01")
                .setDenialReason("ticket already used")).isSuccess());
        Map<String, Object> rejected = jdbc.queryForMap("SELECT * FROM t_order_refund_ticket WHERE refund_order_no=?", no + "REF02");
        assertEquals(4, rejected.get("order_status"));
        assertEquals("ticket already used", rejected.get("deny_reason"));
        assertEquals(4, jdbc.queryForObject("SELECT order_status FROM t_order_refund_product WHERE refund_order_no=?", Integer.class, no + "REF02"));
    }

    @Test
    void scheduleChangeOrderNotifyRecordsTheChangeAndConfirmScheduleChangeConfirmsIt() {
        String no = "H12SC1";
        String supplierNo = issuedOrder(no);
        FlightScheduleChangeReq notice = new FlightScheduleChangeReq();
        // The notice names the booking by the supplier's order number that issuedOrder returned.
        notice.setOrderNo(supplierNo);
        notice.setChangeDate("2026-12-17");
        // Both changes give CA937 as their origin flight, so they collide on the same flight.
        notice.setChangDetail(list(change("CA937", "CA937", "PEK", "LHR", "202701150800", "202701151200"),
                change("CA937", "CA939", "PEK", "LHR", "202701151000", "202701151400")));

        // Two changes of the same flight are refused, and the supplier error goes to the robot.
        ReservationResult refused = scheduleChange.scheduleChangeOrderNotify(notice);
        assertFalse(refused.isSuccess());
        String message = refused.getBusinessObject();
        // The failure message names the program's own order number, although the notice carried
        // the supplier's.
        assertTrue(message.contains(no));
        assertTrue(POSTS.stream().anyMatch(d -> d[0].contains("access_token=schedule-change") && d[1].contains("订单:" + no + ",供应商航变信息有误")));

        // Setting the second origin to CA938 gives each change its own flight.
        notice.getChangDetail().get(1).setOriginFlightNo("CA938");
        // An airport the airport search does not know is left out.
        notice.getChangDetail().get(0).setNewArriveAirport("LGW");
        notice.getChangDetail().get(1).setNewDepartureAirport("LHR");
        notice.getChangDetail().get(1).setNewArriveAirport("PVG");
        assertTrue(scheduleChange.scheduleChangeOrderNotify(notice).isSuccess());
        Map<String, Object> header = jdbc.queryForMap("SELECT * FROM t_order_schedule_change WHERE order_no=?", no);
        assertEquals(no + "SC01", header.get("schedule_order_no"));
        // The new change order starts at status 2, which confirmScheduleChange below moves to 3.
        assertEquals(2, header.get("order_status"));
        assertEquals(1, header.get("schedule_type"));
        assertEquals("PNR" + no, header.get("pnr"));
        assertEquals("GloryHoliday", header.get("supplier_name"));
        assertEquals(9, header.get("user_order_status"));
        List<Map<String, Object>> segments = jdbc.queryForList(
                "SELECT * FROM t_order_schedule_change_segment WHERE schedule_order_no=? ORDER BY original_segment_id", no + "SC01");
        assertEquals(List.of("CA937", "CA939"), segments.stream().map(s -> s.get("flight_no")).collect(Collectors.toList()));
        // Ordered by original segment id, the CA939 change belongs to segment S2, the CA938
        // flight.
        assertEquals(no + "S2", segments.get(1).get("original_segment_id"));
        // PVG is stored under the city code SHA.
        assertEquals("SHA", segments.get(1).get("arr_city_code"));
        // 10:00 in London in January is 18:00 in Shanghai.
        assertEquals(LocalDateTime.of(2027, 1, 15, 18, 0), jdbc.queryForObject(
                "SELECT dep_time_db FROM t_order_schedule_change_segment WHERE original_segment_id=?", LocalDateTime.class, no + "S2"));

        ScheduleChangeOrderNoResp waiting = new ScheduleChangeOrderNoResp();
        waiting.setScheduleChangeOrderNo(no + "SC01");
        waiting.setScheduleChangeOrderStatus(2);
        // A change order sent as waiting with status 2 is confirmed and moves to 3.
        assertTrue(scheduleChange.confirmScheduleChange(list(waiting)).isSuccess());
        assertEquals(3, jdbc.queryForObject("SELECT order_status FROM t_order_schedule_change WHERE schedule_order_no=?", Integer.class, no + "SC01"));
        // An empty list is answered with a fixed message in the business object.
        assertEquals("需要确认航变的订单号为空", scheduleChange.confirmScheduleChange(new ArrayList<>()).getBusinessObject());
    }

    private static RefundInfoRequest refundRequest(String no) {
        // Refunds both flights for both passengers with refund type 1, which the after-sale
        // records show as Voluntary.
        return new RefundInfoRequest().setOrderNo(no).setBizNo(no + "FT01").setFlightIds(list(no + "F1", no + "F2"))
                .setPassengerIds(list(no + "P1", no + "P2")).setRefundType(1);
    }

    /** A list Dubbo's serializer can write (not an immutable List.of). */
    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static FlightScheduleChangeSegmentInfo change(String origin, String flightNo, String from, String to, String dep, String arr) {
        FlightScheduleChangeSegmentInfo info = new FlightScheduleChangeSegmentInfo();
        // Every change built here is of type 2.
        info.setChangeType(2);
        info.setOriginFlightNo(origin);
        info.setNewFlightNo(flightNo);
        info.setNewDepartureAirport(from);
        info.setNewArriveAirport(to);
        info.setNewDepartureTime(dep);
        info.setNewArriveTime(arr);
        return info;
    }
}
