/*
 * Drives package bookings through the remote booking service and checks the order tables over
 * JDBC: initiate and update, submit, pay price, payment messages, issue, ticket callbacks, refund,
 * a failed submit and cancel. Payment messages go through the MQ producer wrapped in a
 * GeneralMessage, while ticket results and the unpaid and not-issued notices go through the
 * RocketMQ template as JSON or a bare number. Message consumers act asynchronously, so the tests
 * poll with await until a status changes. The general order status codes seen here are 1 after
 * initiate, 3 after submit, 2 after a failed submit, 5 after a failed payment, 6 when paid, 7 when
 * sent for ticketing, 9 when ticketed and 11 when cancelled.
 */
package com.pribedor.flight.reservation.booking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.gh.OrderStatus;
import com.pribedor.flight.reservation.model.gh.TicketNewNumber;
import com.pribedor.flight.reservation.model.gh.TicketNumber;
import com.pribedor.flight.reservation.model.gh.TicketNumberInfo;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateRequest;
import com.pribedor.flight.reservation.model.req.CancelInfo;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.service.AfterSaleService;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger;
import com.pribedor.provider.aggregator.service.FlightOrderService;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageBookingLifecycleTest extends PackageBookingFixture {

    /**
     * Sends the payment topic with the tags flightOrderPayStatus, paymentResult and
     * orderPayAmount, each body a GeneralMessage built by message().
     */
    @Autowired
    private MQProducer mqProducer;

    /**
     * Sends the ticketing and order topics directly: ticket results as JSON text, and the unpaid
     * and not-issued notices as a bare order or product number.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Test
    void initiateWritesTheOrderAndUpdateRewritesIt() {
        ReservationResult<PackageTicketOrder> result = booking().initiate(reservation("INI"));
        assertTrue(result.isSuccess());
        PackageTicketOrder order = result.getBusinessObject();
        String orderNo = order.getOrderNo();
        assertTrue(orderNo.startsWith("ST"), orderNo);
        assertEquals("Initialized", order.getBookingStatus());

        Map<String, Object> general = jdbc.queryForMap("select * from t_order_general where order_no = ?", orderNo);
        assertEquals(1, general.get("order_status"));
        assertEquals("Skytours_H9META_DE", general.get("cid"));
        // 235 is the fixture's sale total, 110+20 for the adult and 90+15 for the child; compareTo
        // ignores scale, so 235 and 235.00 both match.
        assertEquals(0, new BigDecimal("235").compareTo((BigDecimal) general.get("order_price")));
        Map<String, Object> air = jdbc.queryForMap("select * from t_order_biz_air where order_no = ?", orderNo);
        assertEquals(orderNo + "FT01", air.get("biz_no"));
        // The product's cost is the fixture's cost total, 100+20+80+15=215.
        assertEquals(0, new BigDecimal("215").compareTo((BigDecimal) air.get("cost_price")));
        assertEquals("GH", air.get("supplier"));
        assertEquals(4, air.get("segment_count"));
        // Product and supplier numbers extend the order number: FT01 for the product, then SP01
        // for its supplier.
        assertEquals(orderNo + "FT01SP01", jdbc.queryForObject("select biz_supplier_no from t_order_biz_air_supplier where order_no = ?", String.class, orderNo));
        assertEquals(List.of("ADT", "CHD"), jdbc.queryForList("select passenger_type from t_order_passenger where order_no = ? order by passenger_type", String.class, orderNo));
        // Two segment rows, ordered by departure: PEK to FRA, then FRA to JFK.
        assertEquals(List.of("PEK", "FRA"), jdbc.queryForList("select dep_airport_code from t_order_segment where order_no = ? order by dep_date_time", String.class, orderNo));
        assertEquals(1, count("t_order_flight_transfer", orderNo));
        // Four tickets are two passengers times two segments; the two ticket prices, one for each
        // passenger, come back ordered by cost, 80 then 100.
        assertEquals(4, count("t_order_ticket", orderNo));
        // BigDecimal.equals also compares scale, so the values are set to two places before the
        // lists are compared.
        assertEquals(List.of(new BigDecimal("80.00"), new BigDecimal("100.00")),
                jdbc.queryForList("select cost_price from t_order_ticket_price where order_no = ? order by cost_price", BigDecimal.class, orderNo)
                        .stream().map(v -> v.setScale(2)).toList());
        assertEquals(2, count("t_order_ticket_price_supplier", orderNo));
        // The fixture's mobile is "86-13800000000"; only the part after the dash is stored here.
        assertEquals("13800000000", jdbc.queryForObject("select mobile from t_order_contact where order_no = ?", String.class, orderNo));

        // The same booking again reuses the open order: its rows are written anew under the same number.
        assertEquals(orderNo, ((PackageTicketOrder) booking().initiate(reservation("INI")).getBusinessObject()).getOrderNo());
        // order_reuse marks the reuse, and still two ticket prices show the rows were replaced
        // rather than added.
        assertEquals(1, jdbc.queryForObject("select order_reuse from t_order_general where order_no = ?", Integer.class, orderNo));
        assertEquals(2, count("t_order_ticket_price", orderNo));

        ReservationInfo changed = reservation("INI");
        changed.setOrderNo(orderNo);
        changed.getContact().setEmail("changed@example.com");
        // Removing the child leaves one passenger, so the update leaves two tickets and the order
        // price falls to the adult's 110+20=130.
        changed.getPassengers().remove(1);
        assertTrue(booking().update(changed).isSuccess());
        assertEquals("changed@example.com", jdbc.queryForObject("select email from t_order_contact where order_no = ?", String.class, orderNo));
        assertEquals(2, count("t_order_ticket", orderNo));
        assertEquals(0, new BigDecimal("130").compareTo(jdbc.queryForObject("select order_price from t_order_general where order_no = ?", BigDecimal.class, orderNo)));
    }

    @Test
    void submitPayIssueAndTicketCallbacksCarryTheOrderToIssued() throws Exception {
        String orderNo = submittedOrder("PAY");
        String bizNo = orderNo + "FT01";
        String bizSupplierNo = bizNo + "SP01";
        // submittedOrder leaves the general order at 3 with a supplier order number on the
        // supplier row.
        assertEquals(3, generalStatus(orderNo));
        String supplierOrderNo = jdbc.queryForObject("select supplier_order_no from t_order_biz_air_supplier where order_no = ?", String.class, orderNo);
        assertNotNull(supplierOrderNo);
        // Every ticket row carries that one supplier order number.
        assertEquals(List.of(supplierOrderNo), jdbc.queryForList("select distinct supplier_order_no from t_order_ticket where order_no = ?", String.class, orderNo));
        // The supplier order is priced from the routing: 100+20+80+15=215.
        assertEquals(0, new BigDecimal("215").compareTo(jdbc.queryForObject("select order_price from t_order_biz_air_supplier where order_no = ?", BigDecimal.class, orderNo)));
        // Submitted again while payable: answered as waiting for payment, the supplier order is kept.
        assertEquals("Waiting Payment", ((PackageTicketOrder) booking().submit(submitReq(orderNo)).getBusinessObject()).getBookingStatus());
        assertEquals(supplierOrderNo, jdbc.queryForObject("select supplier_order_no from t_order_biz_air_supplier where order_no = ?", String.class, orderNo));

        // The pay price: order price in the DE market's currency, then the caller's price rounded up to cents.
        assertTrue(booking().calculateTicketPriceAndAncillaryPrice(orderNo, null, null).isSuccess());
        Map<String, Object> general = jdbc.queryForMap("select * from t_order_general where order_no = ?", orderNo);
        // Cost stays 215 and the pay price is the order price of 235, in EUR.
        assertEquals(0, new BigDecimal("215").compareTo((BigDecimal) general.get("cost_price")));
        assertEquals("EUR", general.get("pay_currency"));
        assertEquals(0, new BigDecimal("235").compareTo((BigDecimal) general.get("pay_price")));
        // 240.004 becomes 240.01, so the third decimal rounds up rather than to the nearest cent.
        assertTrue(booking().updateOrderGeneral(new UpdateOrderBizReq().setOrderNo(orderNo).setPayCurrency("EUR").setPayPrice(new BigDecimal("240.004"))).isSuccess());
        assertEquals(0, new BigDecimal("240.01").compareTo(payPrice(orderNo)));

        // A failed payment leaves the order unpaid, with no pay time; the payment after it is taken.
        PaymentNotification failed = paid(orderNo, bizNo, "240.01");
        failed.setPaymentStatus(PaymentStatus.FAILED);
        mqProducer.sendMessage("payment", "flightOrderPayStatus", message(failed));
        // The payment consumer acts asynchronously, so the test polls until the failed payment has
        // set status 5.
        await(() -> generalStatus(orderNo) == 5);
        assertNull(jdbc.queryForObject("select pay_time from t_order_general where order_no = ?", LocalDateTime.class, orderNo));
        mqProducer.sendMessage("payment", "flightOrderPayStatus", message(paid(orderNo, bizNo, "240.01")));
        await(() -> generalStatus(orderNo) == 6);
        // A not-issued notice for the paid order; the test waits until an entry of POSTS holds the
        // order number in its second element.
        rocketMQTemplate.syncSend("topic_not_issued", orderNo);
        await(() -> POSTS.stream().anyMatch(post -> post[1].contains(orderNo)));

        // The payment result comes before the ancillary paid with it is added to the pay price: it does not match yet,
        // so nothing is issued until it is redelivered after the ancillary's amount is in.
        mqProducer.sendMessage("payment", "paymentResult", message(paid(orderNo, bizNo, "250.01")));
        // The fixed wait gives the consumer time to act on 250.01; status still at 6 shows nothing
        // was issued while the pay price was 240.01.
        Thread.sleep(3000);
        assertEquals(6, generalStatus(orderNo));
        // The added amount of 10 brings the pay price to 240.01+10=250.01, which then matches the
        // payment result and lets the order reach 7.
        mqProducer.sendMessage("payment", "orderPayAmount", message(paid(orderNo, bizNo, "10")));
        await(() -> new BigDecimal("250.01").compareTo(payPrice(orderNo)) == 0);
        await(() -> generalStatus(orderNo) == 7);
        // The product's payment number is the bill number of the payment, "BILL-" plus the order
        // number.
        assertEquals("BILL-" + orderNo, jdbc.queryForObject("select payment_no from t_order_biz_air where biz_no = ?", String.class, bizNo));
        // The supplier row has its own code, 6, while the general order is at 7.
        assertEquals(6, jdbc.queryForObject("select order_status from t_order_biz_air_supplier where order_no = ?", Integer.class, orderNo));
        // The supplier got the order for ticketing: it answers for its passengers, a ticket a segment.
        OrderInfoRequest supplierOrder = new OrderInfoRequest();
        supplierOrder.setOrderNo(supplierOrderNo);
        // Asked directly of the supplier's order service over Dubbo; names come back as last/first
        // from the fixture, each passenger with one ticket entry for each segment.
        List<Passenger> supplierPassengers = dubbo(FlightOrderService.class, "1.0.0").getOrder(supplierOrder).getBusinessObject().getPassengers();
        assertEquals(List.of("H9PAY/ANN", "H9PAY/BEN"), supplierPassengers.stream().map(Passenger::getName).sorted().toList());
        assertEquals(2, supplierPassengers.get(0).getTicketNumberInfos().size());

        // New-style result: each ticket number is the passenger's prefix plus the segment number,
        // so "176-1" for the adult gives 176-1-1 and 176-1-2; the supplier row reaches 8.
        rocketMQTemplate.syncSend("GH_Ticket_New_Result", JSON.toJSONString(ticketed("PAY", supplierOrderNo, bizSupplierNo, "176-1", "176-2")));
        await(() -> jdbc.queryForObject("select order_status from t_order_biz_air_supplier where order_no = ?", Integer.class, orderNo) == 8);
        assertEquals(List.of("176-1-1", "176-1-2", "176-2-1", "176-2-2"), ticketNumbers(orderNo));

        TicketStateUpdateRequest old = new TicketStateUpdateRequest();
        old.setOrderNo(supplierOrderNo);
        old.setReferenceOrderNo(bizSupplierNo);
        old.setState(OrderStatus.TICKETED);
        old.setPnr(List.of("PNR9"));
        old.setTicketNumbers(List.of(oldNumber("EPAY1", "176-1"), oldNumber("EPAY2", "176-2")));
        // Old-style result with PNR9: the general order reaches 9 and the tickets' PNR becomes
        // PNR9 instead of the PNR1 sent with the new-style result.
        rocketMQTemplate.syncSend("GH_Ticket_Result", JSON.toJSONString(old));
        await(() -> generalStatus(orderNo) == 9);
        assertEquals(List.of("PNR9"), jdbc.queryForList("select distinct pnr from t_order_ticket where order_no = ?", String.class, orderNo));

        // On an issued order the Dubbo callback rewrites the numbers and logs the old ones.
        assertTrue(booking().ghTicketInfoCallback(ticketed("PAY", supplierOrderNo, bizSupplierNo, "220-1", "220-2")).isSuccess());
        assertEquals(List.of("220-1-1", "220-1-2", "220-2-1", "220-2-2"), ticketNumbers(orderNo));
        assertTrue(jdbc.queryForObject("select old_value from t_order_history_log where order_no = ?", String.class, bizSupplierNo).contains("176-1"));
        // An unknown reference order number matches no supplier row, so the callback answers
        // failure.
        assertFalse(booking().ghTicketInfoCallback(ticketed("PAY", supplierOrderNo, "H9-NO-SUCH", "1", "2")).isSuccess());
    }

    @Test
    void aSubmitThatFailsKeepsTheFailureWhileItsWritesRollBack() throws Exception {
        // Only initiated, so the failing submit is the first one for this order.
        String orderNo = ((PackageTicketOrder) booking().initiate(reservation("SFL")).getBusinessObject()).getOrderNo();
        SubmitReq req = submitReq(orderNo);
        // extendInfo without changePrice makes the submit fail.
        req.setExtendInfo(new JSONObject().fluentPut("changePriceMarkUp", 1));
        assertFalse(booking().submit(req).isSuccess());
        // The general order at 2, the product at 3 and a record marked Fail show the failure is
        // kept after the submit failed.
        await(() -> generalStatus(orderNo) == 2);
        assertEquals(3, jdbc.queryForObject("select order_status from t_order_biz_air where order_no = ?", Integer.class, orderNo));
        assertEquals("Fail", jdbc.queryForObject("select record_status from t_order_record where order_no = ? and record_type = 'B order creation'", String.class, orderNo));
    }

    @Test
    void issueSendsThePaidOrderForTicketing() {
        String orderNo = submittedOrder("ISS");
        // Called with the product order (biz) number, as PaymentConsumer calls it.
        assertTrue(booking().issue(orderNo + "FT01", PaymentStatus.PAID).isSuccess());
        assertEquals(7, generalStatus(orderNo));
        assertEquals(6, jdbc.queryForObject("select order_status from t_order_biz_air_supplier where order_no = ?", Integer.class, orderNo));
        // An unknown product number answers failure.
        assertFalse(booking().issue("H9-NO-SUCH", PaymentStatus.PAID).isSuccess());
    }

    @Test
    void anIssuedBookingIsRefundedByTheAfterSaleService() throws Exception {
        String orderNo = submittedOrder("AFS");
        String bizNo = orderNo + "FT01";
        // The pay price is computed before the issue, as in the payment flow above.
        assertTrue(booking().calculateTicketPriceAndAncillaryPrice(orderNo, null, null).isSuccess());
        assertTrue(booking().issue(bizNo, PaymentStatus.PAID).isSuccess());
        String supplierOrderNo = jdbc.queryForObject("select supplier_order_no from t_order_biz_air_supplier where order_no = ?", String.class, orderNo);
        rocketMQTemplate.syncSend("GH_Ticket_New_Result", JSON.toJSONString(ticketed("AFS", supplierOrderNo, bizNo + "SP01", "177-1", "177-2")));
        await(() -> jdbc.queryForObject("select order_status from t_order_biz_air_supplier where order_no = ?", Integer.class, orderNo) == 8);
        AfterSaleService afterSale = dubbo(AfterSaleService.class, "1.0.0");
        // The passenger ids and the flight id are read from the database to build the refund
        // request.
        List<String> passengerIds = jdbc.queryForList("select passenger_id from t_order_passenger where order_no = ?", String.class, orderNo);
        String flightId = jdbc.queryForObject("select flight_id from t_order_flight where order_no = ?", String.class, orderNo);
        assertEquals(2, ((AvailableRefundOrder) afterSale.getAvailableRefundInfo(orderNo, bizNo).getBusinessObject()).getPassengers().size());

        // Refunds both passengers on the one flight with refund type 2; autoRefundCalculatePrice
        // answers the refund price id, which must be set on the request before autoRefund.
        RefundInfoRequest refund = new RefundInfoRequest().setOrderNo(orderNo).setBizNo(bizNo).setFlightIds(list(flightId))
                .setPassengerIds(passengerIds).setRefundType(2);
        refund.setRefundPriceId(((RefundInfoPriceInfo) afterSale.autoRefundCalculatePrice(refund).getBusinessObject()).getRefundPriceId());
        assertTrue(afterSale.autoRefund(refund).isSuccess());
        assertEquals(1, jdbc.queryForObject("select order_after_sale from t_order_general where order_no = ?", Integer.class, orderNo));
        // The refund order number is the order number plus REF01, with one product row for each
        // refunded passenger.
        assertEquals(2, jdbc.queryForObject("select count(*) from t_order_refund_product where refund_order_no = ?", Integer.class, orderNo + "REF01"));
        // Both passengers have a refund now: none is left to refund.
        assertTrue(((AvailableRefundOrder) afterSale.getAvailableRefundInfo(orderNo, bizNo).getBusinessObject()).getPassengers().isEmpty());
    }

    @Test
    void cancelAndTheUnpaidOrderMessageCancelOpenOrders() throws Exception {
        String initiated = ((PackageTicketOrder) booking().initiate(reservation("CAN")).getBusinessObject()).getOrderNo();
        assertTrue(booking().cancel(cancel(initiated)).isSuccess());
        // A cancelled initiated order has the general order at 11 and the product at 12.
        assertEquals(11, generalStatus(initiated));
        assertEquals(12, jdbc.queryForObject("select order_status from t_order_biz_air where order_no = ?", Integer.class, initiated));
        // An unknown order answers the ORDER_NOT_FOUND code.
        assertEquals(ReservationResultEnum.ORDER_NOT_FOUND.getCode(), booking().cancel(cancel("H9-NO-SUCH")).getBusinessResultCode());

        String unpaid = submittedOrder("UNP");
        // The unpaid notice carries the product number, order number plus FT01, not the order
        // number.
        rocketMQTemplate.syncSend("Topic_Order_Unpaid", unpaid + "FT01");
        await(() -> generalStatus(unpaid) == 11);
        assertEquals(12, jdbc.queryForObject("select order_status from t_order_biz_air where order_no = ?", Integer.class, unpaid));
    }

    private BigDecimal payPrice(String orderNo) {
        return jdbc.queryForObject("select pay_price from t_order_general where order_no = ?", BigDecimal.class, orderNo);
    }

    private List<String> ticketNumbers(String orderNo) {
        // Ordered by ticket number so the lists compare in sorted order, adult prefix before child
        // prefix.
        return jdbc.queryForList("select ticket_no from t_order_ticket where order_no = ? order by ticket_no", String.class, orderNo);
    }

    /**
     * Builds a ticketed result with one entry for each passenger, matched by the fixture's card
     * number E+tag+1 or E+tag+2 and name H9+tag/first name.
     */
    private static TicketStateUpdateNewRequest ticketed(String tag, String supplierOrderNo, String bizSupplierNo, String adult, String child) {
        TicketStateUpdateNewRequest request = new TicketStateUpdateNewRequest();
        request.setOrderNo(supplierOrderNo);
        request.setReferenceOrderNo(bizSupplierNo);
        request.setState(OrderStatus.TICKETED);
        request.setSource("GH");
        request.setTicketNumbers(list(newNumber("E" + tag + "1", "H9" + tag + "/ANN", adult), newNumber("E" + tag + "2", "H9" + tag + "/BEN", child)));
        return request;
    }

    private int count(String table, String orderNo) {
        // The table name goes into the SQL text, since placeholders bind only values; callers pass
        // fixed table names.
        return jdbc.queryForObject("select count(*) from " + table + " where order_no = ?", Integer.class, orderNo);
    }

    private static CancelInfo cancel(String orderNo) {
        CancelInfo info = new CancelInfo();
        info.setOrderNo(orderNo);
        return info;
    }

    /**
     * A paid notification for the product; the amount is a string, and the bill number is "BILL-"
     * plus the order number.
     */
    private static PaymentNotification paid(String orderNo, String bizNo, String amount) {
        PaymentNotification n = new PaymentNotification();
        n.setOrderNo(orderNo);
        n.setBizOrderNo(bizNo);
        n.setPaymentStatus(PaymentStatus.PAID);
        n.setAmount(amount);
        n.setCurrency("EUR");
        n.setBillNo("BILL-" + orderNo);
        n.setTimestamp(LocalDateTime.now());
        return n;
    }

    private static <T> GeneralMessage<T> message(T value) {
        GeneralMessage<T> m = new GeneralMessage<>();
        m.setBizValue(value);
        return m;
    }

    private static TicketNewNumber newNumber(String card, String name, String ticketPrefix) {
        TicketNewNumber n = new TicketNewNumber();
        n.setCardNum(card);
        n.setPassenger(name);
        // Segment numbers 1 and 2 with ticket numbers prefix-1 and prefix-2, for PEK to FRA and
        // FRA to JFK.
        n.setTicketNumbers(list(info("PEK", "FRA", "1", ticketPrefix + "-1"), info("FRA", "JFK", "2", ticketPrefix + "-2")));
        return n;
    }

    private static TicketNumberInfo info(String dep, String arr, String segmentNo, String ticketNo) {
        TicketNumberInfo i = new TicketNumberInfo();
        i.setDepAirport(dep);
        i.setArrAirport(arr);
        i.setSegmentNo(segmentNo);
        i.setTicketNumber(ticketNo);
        // Every entry carries PNR1, which the old-style result later replaces.
        i.setPnr("PNR1");
        i.setAirlineCode("LHPNR");
        return i;
    }

    /**
     * An old-style number: a card number and a single ticket number, with no segment.
     */
    private static TicketNumber oldNumber(String card, String ticketNo) {
        TicketNumber n = new TicketNumber();
        n.setCardNum(card);
        n.setTicketNumbers(List.of(ticketNo));
        return n;
    }
}
