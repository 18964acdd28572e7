/*
 * Integration tests for the ancillary booking service: each test writes a minimal unpaid booking
 * with plain SQL, then calls the remote service to create, read, cancel and reset baggage, seat,
 * insurance, extra, service and bundle orders. Each test then checks the answers and the rows the
 * service wrote. Request builders such as bag, seatOrder and insurance fill fixed values, so the
 * expected totals can be traced from their cost, mark-up and sale arguments. The EUR-USD rate
 * stored with each booking is what turns those EUR prices into the USD figures checked on the
 * merchant tables. Every test uses its own order number, so order numbers and counters from one
 * test never meet another's.
 */
package com.pribedor.flight.reservation.ancillary;

import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.ancillary.model.dto.ancillaryBundle.Bundle;
import com.pribedor.ancillary.model.dto.ancillaryBundle.Package;
import com.pribedor.ancillary.model.dto.ancillaryBundle.PackageItem;
import com.pribedor.airytrip.enums.AncillaryBundleTypeEnum;
import com.pribedor.airytrip.enums.ServiceBundleItemTypeEnum;
import com.pribedor.airytrip.enums.ServicePackageTypeEnum;
import com.pribedor.flight.reservation.model.req.AncillaryBundleOrderReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderRealTimeReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.CheckAncillaryBundleOrderAgainActionReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderResetReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderResetReq;
import com.pribedor.flight.reservation.model.enums.ServiceProductTypeEnum;
import com.pribedor.flight.reservation.model.req.ServiceOrderReq;
import com.pribedor.flight.reservation.model.req.SwitchMerchantOrderStatusReq;
import com.pribedor.flight.reservation.model.req.ancillary.BundleReq;
import com.pribedor.flight.reservation.model.req.ancillary.ExtraReq;
import com.pribedor.flight.reservation.model.req.ancillary.InsuranceReq;
import com.pribedor.flight.reservation.model.req.ancillary.ServiceReq;
import com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderPayInfo;
import com.pribedor.flight.reservation.model.resp.ExtraOrderRS;
import com.pribedor.flight.reservation.model.resp.InsuranceOrder;
import com.pribedor.flight.reservation.model.resp.ServiceOrder;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.BaggageOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderResetReq;
import com.pribedor.flight.reservation.model.req.ancillary.BaggageReq;
import com.pribedor.flight.reservation.model.req.ancillary.CheckinSeatReq;
import com.pribedor.flight.reservation.model.resp.BaggageOrder;
import com.pribedor.flight.reservation.model.resp.CheckinSeatOrder;
import com.pribedor.flight.reservation.service.AncillaryBookingService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ancillary orders (baggage, seats, ...) created, read, reset and cancelled over Dubbo on a booking written as rows. */
public class AncillaryOrdersTest extends ProgramTest {

    /**
     * Exchange rates stored on the booking's air row; at 1.1, a 30 EUR cost becomes 33 USD and a
     * 20 EUR mark-up becomes 22 USD on the merchant side.
     */
    static final String RATES = "{\"EUR-USD\":{\"exChangeRate\":1.1},\"USD-EUR\":{\"exChangeRate\":0.9}}";

    /**
     * Replaced before each test by reference().
     */
    AncillaryBookingService service;

    /**
     * Runs before every test, so each test calls the service through its own freshly obtained
     * reference.
     */
    @BeforeEach
    void reference() {
        // Made once the program runs: a Dubbo reference needs its application config.
        service = dubbo(AncillaryBookingService.class, "1.0.0");
    }

    /** Mutable lists and maps: Dubbo's serialization cannot reach into List.of/Map.of. */
    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Copies into an ArrayList so the result can be changed after creation; list() with no
        // arguments gives the empty list used for the failure cases.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> map(Object... keysAndValues) {
        // A LinkedHashMap keeps the pairs in argument order. The casts are unchecked, so a wrong
        // key or value type shows up only when the map is read; an odd argument count fails on the
        // last read of i + 1.
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    /** The answer of a call that must succeed. */
    static <T> T ok(ReservationResult<T> result) {
        // Fails with the business result code in the message, then hands back the payload.
        assertTrue(result.isSuccess(), "code " + result.getBusinessResultCode());
        return result.getBusinessObject();
    }

    /** An unpaid EUR booking: two passengers (P1, P2) on two segments (S1, S2) of flight F1. */
    static void booking(JdbcTemplate jdbc, String orderNo, int generalStatus) {
        // The general order status is the caller's choice: CREATED_SUCCESSFULLY allows pre-sale
        // changes, while PAYMENT_SUCCESS is refused by the service in the paid-booking test.
        jdbc.update("INSERT INTO t_order_general (order_no, order_status, order_currency, trace_id) VALUES (?, ?, 'EUR', 'trace-h10')", orderNo, generalStatus);
        // The biz number orderNo + "B" matches what every request builder below sets as the biz
        // number.
        jdbc.update("INSERT INTO t_order_biz_air (order_no, biz_no, order_currency, order_exchange_rate, splicing_tag) VALUES (?, ?, 'EUR', ?, 0)",
                orderNo, orderNo + "B", RATES);
        for (String p : new String[]{"P1", "P2"}) {
            // Two adult passengers, orderNo + "P1" and orderNo + "P2".
            jdbc.update("INSERT INTO t_order_passenger (passenger_id, order_no, biz_no, first_name, last_name, passenger_type, passenger_gender, birthday)"
                    + " VALUES (?, ?, ?, ?, 'DOE', 'ADT', 'M', '1990-01-02')", orderNo + p, orderNo, orderNo + "B", "JOHN" + p);
        }
        for (String s : new String[]{"S1", "S2"}) {
            // S1 flies FRA to LHR and S2 flies LHR to FRA, both under flight orderNo + "F1". The
            // flight number is "LH90" plus the segment digit, so S1 gets "LH901".
            jdbc.update("INSERT INTO t_order_segment (segment_id, order_no, biz_no, flight_id, carrier, flight_no, dep_airport_code, arr_airport_code,"
                    + " dep_date_time, arr_date_time) VALUES (?, ?, ?, ?, 'LH', ?, ?, ?, '2027-03-01 10:00:00', '2027-03-01 11:00:00')",
                    orderNo + s, orderNo, orderNo + "B", orderNo + "F1", "LH90" + s.charAt(1), s.equals("S1") ? "FRA" : "LHR", s.equals("S1") ? "LHR" : "FRA");
        }
    }

    /**
     * One 23KG checked bag in INITIALIZED state; only cost, mark-up and sale vary, and the tests
     * pass cost + mark-up = sale.
     */
    static BaggageReq bag(String passengerNo, String flightNo, String cost, String markUp, String sale) {
        BaggageReq bag = new BaggageReq();
        bag.setPassengerNo(passengerNo);
        bag.setFlightNo(flightNo);
        bag.setBaggageCategory(BaggageCategoryEnum.CHECKED_BAGGAGE);
        bag.setBaggageSpecifications("23KG");
        bag.setRuleDetailMap(map("piece", "1", "weight", "23", "way", "PIECE"));
        bag.setStatus(OrderStatusEnum.INITIALIZED);
        bag.setProvider("GH");
        bag.setCostPrice(new BigDecimal(cost));
        bag.setMarkUpPrice(new BigDecimal(markUp));
        bag.setSalePrice(new BigDecimal(sale));
        return bag;
    }

    /**
     * A plain pre-sale order: not included, not a product package, not after-sale. Tests flip
     * these flags to reach the package and after-sale paths.
     */
    static BaggageOrderReq baggageOrder(String orderNo, List<BaggageReq> bags) {
        BaggageOrderReq req = new BaggageOrderReq();
        req.setOrderNo(orderNo);
        req.setBizNo(orderNo + "B");
        req.setIncluded(false);
        req.setIsProductPackage(false);
        req.setIsAfterSale(false);
        req.setStatus(OrderStatusEnum.INITIALIZED);
        req.setCurrency("EUR");
        req.setBaggageList(bags);
        req.setBaggageOrderRuleDetailMap(map("rule", "r1"));
        return req;
    }

    @Test
    void baggageOrderIsCreatedReadResetAndCancelled() {
        // Each test's order number is unique, so the numbering checks start from 01.
        String orderNo = "H10BG1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // P1: supplier share 20 * 30% = 6 EUR (6.60 USD, above the 5 USD floor); P2: 3 EUR (3.30 USD) is raised to 5 USD = 4.50 EUR.
        ReservationResult<String> created = service.createBaggageOrder(baggageOrder(orderNo, list(
                bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"), bag(orderNo + "P2", orderNo + "F1", "30", "10", "40"))));
        assertTrue(created.isSuccess());
        String baggageOrderNo = created.getBusinessObject();
        assertEquals(orderNo + "BG01", baggageOrderNo);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM baggage_order WHERE baggage_order_no = ?", baggageOrderNo);
        // As asserted, total_sale_price holds the summed cost 60 and total_promotion_price holds
        // the summed sale 90.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) row.get("total_sale_price")));
        assertEquals(0, new BigDecimal("90").compareTo((BigDecimal) row.get("total_promotion_price")));
        assertEquals(0, new BigDecimal("19.50").compareTo((BigDecimal) row.get("order_profit")));
        assertEquals(0, new BigDecimal("4.50").compareTo(jdbc.queryForObject(
                "SELECT real_supplier_profit FROM baggage_order_item WHERE passenger_no = ?", BigDecimal.class, orderNo + "P2")));
        // Merchant side in USD: 33 purchase + share (22 * 30% = 6.60; 11 * 30% = 3.30 floored to 5).
        assertEquals(0, new BigDecimal("77.60").compareTo(jdbc.queryForObject(
                "SELECT purchase_price FROM merchant_baggage_order WHERE baggage_order_no = ?", BigDecimal.class, baggageOrderNo)));

        List<BaggageOrder> read = ok(service.getBaggageOrder(orderNo));
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).getBaggageList().size());
        assertEquals("INITIALIZED", read.get(0).getStatus());
        assertEquals("CHECKED_BAGGAGE", read.get(0).getBaggageList().get(0).getBaggageCategory());

        // A second pre-sale selection replaces the first one.
        String second = service.createBaggageOrder(baggageOrder(orderNo, list(bag(orderNo + "P1", orderNo + "F1", "30", "20", "50")))).getBusinessObject();
        // Numbers keep counting within the order, BG01 then BG02, even though the first order is
        // replaced and only one remains readable.
        assertEquals(orderNo + "BG02", second);
        assertEquals(1, ok(service.getBaggageOrder(orderNo)).size());

        // Cancelling takes the baggage order number and marks its merchant items with the CANCELED
        // supplier code.
        assertEquals(200, (int) service.cancelBaggageOrder(second).getBusinessObject());
        assertEquals(OrderStatusEnum.CANCELED.getSupplierOrderCode(), jdbc.queryForObject(
                "SELECT status FROM merchant_baggage_item WHERE merchant_baggage_order_no = ?", Integer.class, second));
        // The reset message names the replacement order BG02, and afterwards nothing is readable
        // for the booking.
        assertEquals(second + " baggage order has been reset", service.resetBaggageOrder(orderNo).getBusinessObject());
        assertTrue(ok(service.getBaggageOrder(orderNo)).isEmpty());
        // Included plus product package routes to the package path, which has its own reset.
        BaggageOrderReq pack = baggageOrder(orderNo, list(bag(orderNo + "P2", orderNo + "F1", "30", "20", "50")));
        pack.setIncluded(true);
        pack.setIsProductPackage(true);
        String packNo = ok(service.createBaggageOrder(pack));
        assertEquals(orderNo + "BG03", packNo);
        assertEquals(packNo + " package baggage order has been reset", ok(service.resetPackageBaggageOrder(orderNo)));
        // A second package reset still succeeds, but with a message that nothing was bought.
        assertEquals(orderNo + " No purchase package baggage", ok(service.resetPackageBaggageOrder(orderNo)));

        // Four bags of one passenger and category from two providers: each provider has its own merchant order,
        // and each bag's share is 22 USD * 30% / 4 = 1.65.
        List<BaggageReq> four = list(bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"), bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"),
                bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"), bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"));
        // Moving one of the four bags to another provider splits the order into two merchant
        // orders.
        four.get(3).setProvider("JUST_GO");
        String fourNo = ok(service.createBaggageOrder(baggageOrder(orderNo, four)));
        assertEquals(List.of(fourNo + "SP04", fourNo + "SP05"), jdbc.queryForList("SELECT merchant_baggage_order_no FROM merchant_baggage_order"
                + " WHERE baggage_order_no = ? ORDER BY merchant_baggage_order_no", String.class, fourNo));
        // List equality uses BigDecimal.equals, which counts scale, so this expects exactly one
        // distinct value stored with four decimals; the compareTo checks elsewhere ignore scale.
        assertEquals(List.of(new BigDecimal("1.6500")), jdbc.queryForList(
                "SELECT DISTINCT share_profit FROM merchant_baggage_item WHERE merchant_baggage_order_no = ?", BigDecimal.class, fourNo));

        // Mistakes the service checks: no baggage items; a blank order to read.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.createBaggageOrder(baggageOrder(orderNo, list())).getBusinessResultCode());
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.getBaggageOrder(" ").getBusinessResultCode());
    }

    @Test
    void paidBookingRefusesPreSaleBaggageAndTakesAfterSaleBaggageByAPayLink() {
        String orderNo = "H10BG2";
        // A paid booking: pre-sale creation and reset are both refused with the same code.
        booking(jdbc, orderNo, OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
        ReservationResult<String> refused = service.createBaggageOrder(baggageOrder(orderNo, list(bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"))));
        assertEquals(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), refused.getBusinessResultCode());
        assertEquals(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), service.resetBaggageOrder(orderNo).getBusinessResultCode());
        // The refused call wrote nothing.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM baggage_order WHERE order_no = ?", Integer.class, orderNo));

        // After the sale, baggage is an adjustment that the customer pays by a link.
        jdbc.update("INSERT INTO t_order_contact (order_no, biz_no, name, email) VALUES (?, ?, 'John Doe', 'john@example.com')", orderNo, orderNo + "B");
        BaggageOrderReq afterSale = baggageOrder(orderNo, list(bag(orderNo + "P1", orderNo + "F1", "30", "20", "50")));
        afterSale.setIsAfterSale(true);
        // For an after-sale order, the payload is a payment URL rather than an order number.
        String payLink = ok(service.createBaggageOrder(afterSale));
        // The URL is passed as the message so it appears in the failure report.
        assertTrue(payLink.startsWith("http://127.0.0.1:8080/pay/iwoflycom?adpayment="), payLink);
    }

    /**
     * Every seat costs 8 and sells for 8 plus the mark-up, in row 12 seat A; the checkin seat type
     * and seat type numbers go through unchanged.
     */
    static CheckinSeatReq seat(String orderNo, String passenger, String segment, int checkinSeatType, int seatType, String markUp) {
        CheckinSeatReq seat = new CheckinSeatReq();
        seat.setPassengerNo(orderNo + passenger);
        seat.setSegmentNo(orderNo + segment);
        seat.setFlightNo(orderNo + "F1");
        seat.setCheckinSeatType(checkinSeatType);
        seat.setSeatType(seatType);
        seat.setProvider("GH");
        seat.setRuleDetailMap(map("seat", "any"));
        seat.setCostPrice(new BigDecimal("8"));
        seat.setMarkUpPrice(new BigDecimal(markUp));
        seat.setSalePrice(new BigDecimal("8").add(new BigDecimal(markUp)));
        seat.setRow("12");
        seat.setColumn("A");
        return seat;
    }

    /**
     * A plain pre-sale seat order with no bundle, in EUR.
     */
    public static CheckinSeatOrderReq seatOrder(String orderNo, List<CheckinSeatReq> seats) {
        CheckinSeatOrderReq req = new CheckinSeatOrderReq();
        req.setOrderNo(orderNo);
        req.setBizNo(orderNo + "B");
        req.setIncluded(false);
        req.setIsAfterSale(false);
        req.setIsAncillaryBundle(false);
        req.setCurrency("EUR");
        req.setCheckinSeatList(seats);
        req.setCheckinOrderRuleDetailMap(map("rule", "r1"));
        return req;
    }

    @Test
    void checkinSeatOrderIsCreatedReadResetAndCancelled() {
        String orderNo = "H10CS1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // P1 takes seat type 4 with mark-up 4 and P2 takes seat type 3 with mark-up 6, both on
        // segment S1.
        ReservationResult<String> created = service.createCheckinSeatOrder(seatOrder(orderNo, list(
                seat(orderNo, "P1", "S1", 2, 4, "4"), seat(orderNo, "P2", "S1", 2, 3, "6"))));
        assertTrue(created.isSuccess());
        String seatOrderNo = created.getBusinessObject();
        // Seat order numbers use CKI plus a two-digit counter.
        assertEquals(orderNo + "CKI01", seatOrderNo);
        // Sale 12 + 14; C profit is half of each mark-up: 2 + 3.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM checkin_seat_order WHERE checkin_seat_order_no = ?", seatOrderNo);
        assertEquals(0, new BigDecimal("26").compareTo((BigDecimal) row.get("total_sale_price")));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) row.get("order_profit")));
        // Merchant side in USD: 8.80 + 4.40 * 50% and 8.80 + 6.60 * 50% = 23.10.
        assertEquals(0, new BigDecimal("23.10").compareTo(jdbc.queryForObject(
                "SELECT sale_price FROM merchant_checkin_seat_order WHERE checkin_seat_order_no = ?", BigDecimal.class, seatOrderNo)));

        List<CheckinSeatOrder> read = ok(service.getCheckinSeatOrder(orderNo));
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).getCheckinSeatList().size());
        // Seat type 4 given to P1 reads back as "WINDOW".
        assertEquals("WINDOW", read.get(0).getCheckinSeatList().stream().filter(s -> s.getPassengerNo().equals(orderNo + "P1")).findFirst().get().getSeatType());

        // A cancelled order stays readable with status CANCELED until the reset removes it.
        assertEquals(200, (int) service.cancelCheckinSeatOrder(seatOrderNo).getBusinessObject());
        assertEquals("CANCELED", ok(service.getCheckinSeatOrder(orderNo)).get(0).getStatus());
        CheckinSeatOrderResetReq reset = new CheckinSeatOrderResetReq();
        reset.setOrderNo(orderNo);
        reset.setIsAncillaryBundle(false);
        assertEquals(seatOrderNo + " checkinSeat order has been reset", service.resetCheckinSeatOrder(reset).getBusinessObject());
        assertTrue(ok(service.getCheckinSeatOrder(orderNo)).isEmpty());

        // An empty seat order number gives FAILURE.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.cancelCheckinSeatOrder("").getBusinessResultCode());
    }

    /**
     * Sale and promotion price are both cost plus mark-up; the item price is a fixed 1.5.
     */
    static InsuranceReq insurance(String passengerNo, String provider, String cost, String markUp) {
        InsuranceReq item = new InsuranceReq();
        item.setPassengerNo(passengerNo);
        item.setInsuranceType("CFAR");
        item.setInsuranceRefId("REF-" + passengerNo);
        item.setProvider(provider);
        item.setRuleDetailMap(map("cover", "full"));
        item.setCostPrice(new BigDecimal(cost));
        item.setMarkUpPrice(new BigDecimal(markUp));
        item.setSalePrice(new BigDecimal(cost).add(new BigDecimal(markUp)));
        item.setPromotionPrice(new BigDecimal(cost).add(new BigDecimal(markUp)));
        item.setItemPrice(new BigDecimal("1.5"));
        return item;
    }

    static InsuranceOrderReq insuranceOrder(String orderNo, String provider, List<InsuranceReq> items) {
        InsuranceOrderReq req = new InsuranceOrderReq();
        req.setOrderNo(orderNo);
        req.setBizNo(orderNo + "B");
        req.setIncluded(false);
        req.setIsAfterSale(false);
        req.setIsAncillaryBundle(false);
        req.setCurrency("EUR");
        req.setProductType("CFAR");
        req.setProductProvider(provider);
        req.setInsuranceList(items);
        req.setInsuranceOrderRuleDetailMap(map("rule", "r1"));
        return req;
    }

    @Test
    void insuranceOrderIsCreatedReadFoundResetAndCancelled() {
        String orderNo = "H10IN1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // Sales (10 + 2) + (20 + 4) = 36 in EUR.
        String insuranceOrderNo = ok(service.createInsuranceOrder(insuranceOrder(orderNo, "Self_owned", list(
                insurance(orderNo + "P1", "Self_owned", "10", "2"), insurance(orderNo + "P2", "Self_owned", "20", "4")))));
        assertEquals(orderNo + "INS01", insuranceOrderNo);
        assertEquals(0, new BigDecimal("36").compareTo(jdbc.queryForObject(
                "SELECT total_sale_price FROM insurance_order WHERE insurance_order_no = ?", BigDecimal.class, insuranceOrderNo)));
        // Self-owned cover is bought in USD: (10 + 20) * 1.1.
        Map<String, Object> merchant = jdbc.queryForMap("SELECT * FROM merchant_insurance_order WHERE insurance_order_no = ?", insuranceOrderNo);
        assertEquals("USD", merchant.get("currency"));
        assertEquals(0, new BigDecimal("33").compareTo((BigDecimal) merchant.get("purchase_price")));

        List<InsuranceOrder> read = ok(service.getInsuranceOrder(orderNo));
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).getInsuranceList().size());
        assertEquals("Self_owned", read.get(0).getProductProvider());

        // Looks up the order's ancillary by a list of product types; it matches while CFAR is in
        // the list.
        AncillaryOrderRealTimeReq realTime = new AncillaryOrderRealTimeReq();
        realTime.setOrderNo(orderNo);
        realTime.setAncillaryType(list("CFAR", "BRB"));
        assertEquals(insuranceOrderNo, ok(service.realTimeAncillaryOrder(realTime)).getAncillaryOrderTypeInfo().getAncillaryOrderNo());
        realTime.setAncillaryType(list("BRB"));
        // With only BRB asked for, the call still succeeds but carries no order info.
        assertNull(ok(service.realTimeAncillaryOrder(realTime)).getAncillaryOrderTypeInfo());

        // Pay info for the insurance order reports type "INS" and the EUR sale total 36 as a
        // string amount.
        AncillaryOrderPayInfo payInfo = ok(service.getAncillaryOrderPayInfo(insuranceOrderNo));
        assertEquals("INS", payInfo.getAncillaryType());
        assertEquals(0, new BigDecimal("36").compareTo(new BigDecimal(payInfo.getAmount())));

        assertEquals(200, (int) ok(service.cancelInsuranceOrder(insuranceOrderNo)));
        assertEquals("CANCELED", ok(service.getInsuranceOrder(orderNo)).get(0).getStatus());
        InsuranceOrderResetReq reset = new InsuranceOrderResetReq();
        reset.setOrderNo(orderNo);
        reset.setIsAncillaryBundle(false);
        reset.setProductType("CFAR");
        reset.setProductProvider("Self_owned");
        // Reset also needs the product type and provider; the answer begins with the reset order's
        // number.
        assertTrue(ok(service.resetInsuranceOrder(reset)).startsWith(insuranceOrderNo));
        assertTrue(ok(service.getInsuranceOrder(orderNo)).isEmpty());

        // An empty order number together with an empty item list gives FAILURE.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.createInsuranceOrder(insuranceOrder("", "Koala", list())).getBusinessResultCode());
    }

    @Test
    void extraOrderIsCreatedReadResetAndCancelled() {
        String orderNo = "H10EX1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        ExtraOrderReq req = new ExtraOrderReq();
        req.setOrderNo(orderNo);
        req.setBizNo(orderNo + "B");
        req.setIsAfterSale(false);
        req.setIsAncillaryBundle(false);
        req.setCurrency("EUR");
        req.setExtraType("VLG");
        req.setProductProvider("TripAdd");
        req.setReferenceId("OF-1");
        // The verify price equals the summed sales (5 + 1) + (6 + 1) = 13, which is also the
        // stored total.
        req.setVerifyPrice(new BigDecimal("13"));
        req.setExtraOrderRuleDetailMap(map("rule", "r1"));
        req.setExtraList(list(extra(orderNo + "P1", "5", "1"), extra(orderNo + "P2", "6", "1")));
        String extraOrderNo = ok(service.createExtraOrder(req));
        assertEquals(orderNo + "EXT01", extraOrderNo);
        assertEquals(0, new BigDecimal("13").compareTo(jdbc.queryForObject(
                "SELECT total_sale_price FROM extra_order WHERE extra_order_no = ?", BigDecimal.class, extraOrderNo)));
        // The merchant purchase is the summed costs 5 + 6 = 11, with no currency conversion,
        // unlike the self-owned insurance.
        assertEquals(0, new BigDecimal("11").compareTo(jdbc.queryForObject(
                "SELECT purchase_price FROM merchant_extra_order WHERE extra_order_no = ?", BigDecimal.class, extraOrderNo)));

        List<ExtraOrderRS> read = ok(service.getExtraOrder(orderNo));
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).getExtraList().size());
        assertEquals("VLG", read.get(0).getProductType());

        assertEquals(200, (int) ok(service.cancelExtraOrder(extraOrderNo)));
        assertEquals("CANCELED", ok(service.getExtraOrder(orderNo)).get(0).getStatus());
        ExtraOrderResetReq reset = new ExtraOrderResetReq();
        reset.setOrderNo(orderNo);
        reset.setIsAncillaryBundle(false);
        reset.setProductType("VLG");
        reset.setProductProvider("TripAdd");
        // The first reset names the order and the product type; the second finds nothing and says
        // so, but still succeeds.
        assertEquals(extraOrderNo + " extra order VLG has been reset", ok(service.resetExtraOrder(reset)));
        assertEquals(orderNo + " No purchase extra : VLG", ok(service.resetExtraOrder(reset)));
        assertTrue(ok(service.getExtraOrder(orderNo)).isEmpty());
    }

    /**
     * Sale is cost plus mark-up for one lounge item.
     */
    static ExtraReq extra(String passengerNo, String cost, String markUp) {
        ExtraReq item = new ExtraReq();
        item.setPassengerNo(passengerNo);
        item.setExtraType("VLG");
        item.setExtraProductName("Lounge");
        item.setExtraRefId("PR-" + passengerNo);
        item.setProvider("TripAdd");
        item.setRuleDetailMap(map("lounge", "FRA"));
        item.setCostPrice(new BigDecimal(cost));
        item.setMarkUpPrice(new BigDecimal(markUp));
        item.setSalePrice(new BigDecimal(cost).add(new BigDecimal(markUp)));
        return item;
    }

    @Test
    void serviceAndBundleOrdersAreCreatedReadAndCancelled() {
        String orderNo = "H10SV1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        ServiceOrderReq serviceReq = new ServiceOrderReq();
        serviceReq.setOrderNo(orderNo);
        serviceReq.setBizNo(orderNo + "B");
        serviceReq.setIsAfterSale(false);
        serviceReq.setCurrency("EUR");
        serviceReq.setTotalSalePrice(new BigDecimal("24"));
        serviceReq.setTotalPromotionPrice(new BigDecimal("20"));
        // Two PREMIUM items at 12 each; the service keeps the request's promotion total of 20
        // rather than the 24 sale total.
        serviceReq.setServiceList(list(serviceItem(ServicePackageTypeEnum.PREMIUM, "12"), serviceItem(ServicePackageTypeEnum.PREMIUM, "12")));
        String serviceOrderNo = ok(service.createServiceOrder(serviceReq));
        assertEquals(orderNo + "SPG01", serviceOrderNo);
        List<ServiceOrder> services = ok(service.getServiceOrder(orderNo));
        assertEquals(2, services.get(0).getServiceList().size());
        assertEquals(0, new BigDecimal("20").compareTo(services.get(0).getTotalPromotionPrice()));
        // Service and bundle orders are cancelled by the booking number, not by their own number.
        assertEquals(200, (int) ok(service.cancelServiceOrder(orderNo)));
        assertEquals("CANCELED", ok(service.getServiceOrder(orderNo)).get(0).getStatus());
        // The same request with an empty item list now gives FAILURE.
        serviceReq.setServiceList(list());
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.createServiceOrder(serviceReq).getBusinessResultCode());

        CheckAncillaryBundleOrderAgainActionReq again = new CheckAncillaryBundleOrderAgainActionReq();
        again.setOrderNo(orderNo);
        // Choosing a bundle again is allowed while the booking is unpaid.
        assertTrue(ok(service.checkAncillaryBundleOrderAgainAction(again)));
        AncillaryBundleOrderReq bundleReq = new AncillaryBundleOrderReq();
        bundleReq.setOrderNo(orderNo);
        bundleReq.setBizNo(orderNo + "B");
        bundleReq.setIsAfterSale(false);
        bundleReq.setCurrency("EUR");
        bundleReq.setBundleType(AncillaryBundleTypeEnum.PREMIUM);
        bundleReq.setTotalSalePrice(new BigDecimal("40"));
        bundleReq.setTotalPromotionPrice(new BigDecimal("36"));
        // The package's purchase price of 18 comes back as the order's per-person price.
        Package pack = new Package();
        pack.setPurchasePrice(new BigDecimal("18"));
        pack.setSalesDiscountPercentage(new BigDecimal("10"));
        Bundle bundle = new Bundle();
        bundle.setPackages(list(pack));
        bundleReq.setBundleOrderRuleDetailMap(bundle);
        bundleReq.setBundleList(list(bundleItem(ServiceBundleItemTypeEnum.SEAT, "3.5"), bundleItem(ServiceBundleItemTypeEnum.BAGGAGE, "4")));
        String bundleOrderNo = ok(service.createAncillaryBundleOrder(bundleReq));
        assertEquals(orderNo + "ABD01", bundleOrderNo);
        // Order profit is the summed item profits 3.5 + 4 = 7.5.
        assertEquals(0, new BigDecimal("7.5").compareTo(jdbc.queryForObject(
                "SELECT order_profit FROM ancillary_bundle_order WHERE ancillary_bundle_order_no = ?", BigDecimal.class, bundleOrderNo)));
        List<AncillaryBundleOrder> bundles = ok(service.getAncillaryBundleOrder(orderNo));
        assertEquals(AncillaryBundleTypeEnum.PREMIUM, bundles.get(0).getBundleType());
        assertEquals(2, bundles.get(0).getAncillaryBundleList().size());
        assertEquals(0, new BigDecimal("18").compareTo(bundles.get(0).getPerPersonPrice()));
        assertEquals(200, (int) ok(service.cancelAncillaryBundleOrder(orderNo)));
        assertEquals("CANCELED", ok(service.getAncillaryBundleOrder(orderNo)).get(0).getStatus());
        // The reset takes the creation request again and names the reset order.
        assertEquals(bundleOrderNo + " ancillaryBundle order has been reset", ok(service.resetAncillaryBundleOrder(bundleReq)));
        assertTrue(ok(service.getAncillaryBundleOrder(orderNo)).isEmpty());

        // Once paid, a pre-sale bundle may not be chosen again.
        jdbc.update("UPDATE t_order_general SET order_status = ? WHERE order_no = ?", OrderStatusEnum.ISSUED.getGeneralOrderCode(), orderNo);
        assertEquals(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), service.checkAncillaryBundleOrderAgainAction(again).getBusinessResultCode());
    }

    /**
     * Only the category and sale price vary; the category name also goes into the rule map.
     */
    static ServiceReq serviceItem(ServicePackageTypeEnum category, String sale) {
        ServiceReq item = new ServiceReq();
        item.setServiceCategory(category);
        item.setServiceSpecifications("priority");
        item.setRuleDetailMap(map("level", category.name()));
        item.setSalePrice(new BigDecimal(sale));
        return item;
    }

    /**
     * Cost 10 and sale 10 plus the profit, with the profit also set as mark-up and item profit;
     * every item carries a sales discount price of 9.
     */
    static BundleReq bundleItem(ServiceBundleItemTypeEnum category, String profit) {
        BundleReq item = new BundleReq();
        item.setBundleCategory(category);
        item.setBundleSpecifications(category.name());
        PackageItem packageItem = new PackageItem();
        packageItem.setSalesDiscountPrice(new BigDecimal("9"));
        item.setRuleDetailMap(packageItem);
        item.setCostPrice(new BigDecimal("10"));
        item.setMarkUpPrice(new BigDecimal(profit));
        item.setSalePrice(new BigDecimal("10").add(new BigDecimal(profit)));
        item.setItemProfit(new BigDecimal(profit));
        return item;
    }

    @Test
    void ancillaryOrderIsFoundByStatusAndMerchantSeatStatusSwitched() {
        String orderNo = "H10AO1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // Baggage sales 50 + 45 = 95, which the pay info reports below.
        String baggageOrderNo = ok(service.createBaggageOrder(baggageOrder(orderNo, list(
                bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"), bag(orderNo + "P2", orderNo + "F1", "25", "20", "45")))));
        String seatOrderNo = ok(service.createCheckinSeatOrder(seatOrder(orderNo, list(
                seat(orderNo, "P1", "S1", 1, 1, "4"), seat(orderNo, "P2", "S2", 1, 1, "4")))));
        // No currency is set on this service request, and creation still has to succeed.
        ServiceOrderReq serviceReq = new ServiceOrderReq();
        serviceReq.setOrderNo(orderNo);
        serviceReq.setBizNo(orderNo + "B");
        serviceReq.setIsAfterSale(false);
        serviceReq.setTotalSalePrice(new BigDecimal("12"));
        serviceReq.setTotalPromotionPrice(new BigDecimal("12"));
        serviceReq.setServiceList(list(serviceItem(ServicePackageTypeEnum.PLATINUM, "12")));
        ok(service.createServiceOrder(serviceReq));

        AncillaryOrderReq req = new AncillaryOrderReq();
        req.setOrderNo(orderNo);
        req.setStatus(OrderStatusEnum.INITIALIZED);
        // One query by booking and status returns baggage, seat and service orders together.
        AncillaryOrder found = ok(service.getAncillaryOrder(req));
        assertEquals(baggageOrderNo, found.getBaggageOrderList().get(0).getBaggageOrderNo());
        assertEquals(2, found.getBaggageOrderList().get(0).getBaggageList().size());
        assertEquals(2, found.getCheckinSeatOrderList().get(0).getCheckinSeatList().size());
        assertEquals(ServiceProductTypeEnum.PLATINUM, found.getServiceOrderList().get(0).getServiceProductType());
        assertEquals(0, new BigDecimal("12").compareTo(found.getServiceOrderList().get(0).getServiceList().get(0).getSalePrice()));
        // Nothing in ISSUED yet, so the baggage list comes back empty rather than null.
        req.setStatus(OrderStatusEnum.ISSUED);
        assertTrue(ok(service.getAncillaryOrder(req)).getBaggageOrderList().isEmpty());

        AncillaryOrderPayInfo payInfo = ok(service.getAncillaryOrderPayInfo(baggageOrderNo));
        assertEquals("BG", payInfo.getAncillaryType());
        assertEquals(0, new BigDecimal("95").compareTo(new BigDecimal(payInfo.getAmount())));
        // An unknown number still succeeds, with an empty pay info.
        assertNull(ok(service.getAncillaryOrderPayInfo("H10-NONE")).getOrderNo());

        SwitchMerchantOrderStatusReq switchReq = new SwitchMerchantOrderStatusReq();
        switchReq.setOrderNo(orderNo);
        // The seat order's merchant order is its number plus "SP01".
        switchReq.setAncillaryMerchantOrderNo(seatOrderNo + "SP01");
        switchReq.setStatus(OrderStatusEnum.ISSUED);
        assertTrue(ok(service.switchMerchantOrderStatus(switchReq)));
        assertEquals(OrderStatusEnum.ISSUED.getSupplierOrderCode(), jdbc.queryForObject(
                "SELECT status FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = ?", Integer.class, seatOrderNo + "SP01"));
        // An unknown merchant order number gives false inside a successful result.
        switchReq.setAncillaryMerchantOrderNo("H10-NONE");
        assertFalse(ok(service.switchMerchantOrderStatus(switchReq)));
    }
}
