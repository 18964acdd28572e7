/*
 * Tests the insurance and extra-product consumers from end to end. Each test writes a paid order
 * straight into the tables through the inherited jdbc, then publishes a message on a topic through
 * the real broker. It then polls with the inherited await until the consumer has moved the product
 * rows to issued. Finally it checks the merchant rows and the state recorded by the provider
 * stubs. The helpers build product orders and merchant orders in pairs, with one item row per
 * passenger. Each test uses its own order-number prefix, so rows from one test are never read by
 * another.
 */
package com.pribedor.flight.reservation.ancillarymq;

import com.pribedor.ancillary.service.AncillaryInsuranceServiceStub;
import com.pribedor.ancillary.model.dto.common.Insured;
import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.payment.mq.PaymentNotification;
import com.pribedor.provider.aggregator.service.ancillary.InsuranceServiceStub;
import com.pribedor.provider.aggregator.service.ancillary.TripAddServiceStub;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Insurance and extra-product consumers (Koala, self-owned CFAR, TripAdd SMS/BRB/VLG/eSIM), fed through the real broker. */
class InsuranceExtraConsumersTest extends ProgramTest {

    /**
     * Publishes with syncSend, which blocks until the broker accepts the message, so the consumer
     * can only start after the row setup is committed.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;
    /**
     * Read back through contractStatus to see whether the Koala contract reached the active or
     * claimed state.
     */
    @Autowired
    private InsuranceServiceStub koalaStub;
    /**
     * Read back through orderStatus to confirm that the TripAdd order created by a consumer was
     * completed.
     */
    @Autowired
    private TripAddServiceStub tripAddStub;

    /**
     * Product tables (insurance_order, insurance_order_item, extra_order, extra_order_item) keep
     * product-order codes, while merchant tables keep supplier-order codes, so each state has two
     * constants.
     */
    private static final int PAID = OrderStatusEnum.PAYMENT_SUCCESS.getProductOrderCode();
    private static final int M_PAID = OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode();
    private static final int ISSUED = OrderStatusEnum.ISSUED.getProductOrderCode();
    private static final int M_ISSUED = OrderStatusEnum.ISSUED.getSupplierOrderCode();

    /**
     * Returns the first column of the first row, or null when nothing matches, where
     * queryForObject would throw. A status filter in the SQL therefore turns "not yet issued" into
     * a null that fails the assertion.
     */
    private Object value(String sql, Object... args) {
        List<Object> values = jdbc.queryForList(sql, Object.class, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Table and column names are joined into the SQL text, so only literal names from these tests
     * are passed. Callers compare the result with ==, which unboxes the Integer.
     */
    private Integer status(String table, String column, String no) {
        return jdbc.queryForObject("SELECT status FROM " + table + " WHERE " + column + " = ?", Integer.class, no);
    }

    /**
     * Builds a non-after-sale notification for 40.00 EUR; only the order number selects which rows
     * the consumer processes.
     */
    private void send(String topic, String orderNo) {
        PaymentNotification notification = PaymentNotification.create(orderNo, null, null, null, "40.00", "EUR");
        notification.setAfterSale(false);
        rocketMQTemplate.syncSend(topic, notification);
    }

    /** An order with two passengers (orderNo-P1 adult, orderNo-P2 child), its contact and its product order. */
    private void order(String orderNo) {
        // The biz number is always orderNo + "-B", and the flight and ticket rows in the tests
        // join on it.
        jdbc.update("INSERT INTO t_order_biz_air (biz_no, order_no, brand, language, order_status, order_currency, order_time, create_time) VALUES (?,?,'gloryfares','en',?,'USD',NOW(),NOW())",
                orderNo + "-B", orderNo, PAID);
        // The passenger ids orderNo-P1 and orderNo-P2 are the same values the item helpers store
        // as passenger_no.
        jdbc.update("INSERT INTO t_order_passenger (passenger_id, order_no, biz_no, first_name, last_name, passenger_type, passenger_gender, birthday, country_code) VALUES "
                + "(?,?,?,'ANNA','LEE','ADT','FEMALE','1990-03-07','US'),(?,?,?,'TOM','LEE','CHD','MALE','2015-06-01','US')",
                orderNo + "-P1", orderNo, orderNo + "-B", orderNo + "-P2", orderNo, orderNo + "-B");
        jdbc.update("INSERT INTO t_order_contact (order_no, biz_no, email, area_code, mobile) VALUES (?,?,'anna@example.com','1','5550100')", orderNo, orderNo + "-B");
    }

    /** A paid insurance order orderNo-INS (merchant orderNo-MIN) with one item per passenger. */
    private void insuranceOrder(String orderNo, String suffix, String provider, String product, String refId, String type, String offerId, int bundle) {
        // For example, orderNo H11SM with suffix B gives H11SM-INSB and H11SM-MINB, so two orders
        // for one booking stay apart.
        String ins = orderNo + "-INS" + suffix;
        String min = orderNo + "-MIN" + suffix;
        // The bundle flag is written to both the product order and the merchant order; the TripAdd
        // SMS test uses it to tell the bundled order from the in-funnel one.
        jdbc.update("INSERT INTO insurance_order (insurance_order_no, order_no, product_provider, product_type, status, is_ancillary_bundle, logical_delete) VALUES (?,?,?,?,?,?,0)",
                ins, orderNo, provider, product, PAID, bundle);
        jdbc.update("INSERT INTO merchant_insurance_order (merchant_insurance_order_no, insurance_order_no, order_no, provider, product, insurance_ref_id, bundle_price, is_ancillary_bundle, status, logical_delete) "
                + "VALUES (?,?,?,?,?,?,24.00,?,?,0)", min, ins, orderNo, provider, product, refId, bundle, M_PAID);
        // Item keys are the order number plus the passenger suffix, for example H11HS-MIN-P2, and
        // the assertions look them up by that key.
        for (String pax : new String[]{"-P1", "-P2"}) {
            jdbc.update("INSERT INTO insurance_order_item (insurance_no, insurance_order_no, order_no, passenger_no, insurance_type, sale_price, status, logical_delete) VALUES (?,?,?,?,?,9.90,?,0)",
                    ins + pax, ins, orderNo, orderNo + pax, type, PAID);
            jdbc.update("INSERT INTO merchant_insurance_item (merchant_insurance_no, merchant_insurance_order_no, merchant_order_no, merchant_order_no_relate, passenger_no, provider, insurance_type, product_offer_id, "
                    + "purchase_price, status, logical_delete) VALUES (?,?,?,?,?,?,?,?,11.50,?,0)", min + pax, ins, orderNo, min, orderNo + pax, provider, type, offerId, M_PAID);
        }
    }

    /** A paid TripAdd extra order orderNo-EXT (merchant orderNo-MEX) of the given type with one item per passenger. */
    private void extraOrder(String orderNo, String extraType, String offerId) {
        // Unlike insurance, the merchant extra order carries a fixed ref id OFFER-X and a verify
        // price of 18.00, and its provider is always TripAdd.
        jdbc.update("INSERT INTO extra_order (extra_order_no, order_no, status, logical_delete) VALUES (?,?,?,0)", orderNo + "-EXT", orderNo, PAID);
        jdbc.update("INSERT INTO merchant_extra_order (merchant_extra_order_no, extra_order_no, order_no, extra_type, provider, extra_ref_id, verify_price, is_ancillary_bundle, status, logical_delete) "
                + "VALUES (?,?,?,?,'TripAdd','OFFER-X',18.00,0,?,0)", orderNo + "-MEX", orderNo + "-EXT", orderNo, extraType, M_PAID);
        for (String pax : new String[]{"-P1", "-P2"}) {
            jdbc.update("INSERT INTO extra_order_item (extra_no, extra_order_no, order_no, passenger_no, status, logical_delete) VALUES (?,?,?,?,?,0)", orderNo + "-EXT" + pax, orderNo + "-EXT", orderNo, orderNo + pax, PAID);
            jdbc.update("INSERT INTO merchant_extra_item (merchant_extra_no, merchant_extra_order_no, order_no, merchant_order_no_relate, passenger_no, extra_type, provider, product_offer_id, status, logical_delete) "
                    + "VALUES (?,?,?,?,?,?,'TripAdd',?,?,0)", orderNo + "-MEX" + pax, orderNo + "-EXT", orderNo, orderNo + "-MEX", orderNo + pax, extraType, offerId, M_PAID);
        }
    }

    @Test
    void hepstarPolicyIsBoughtForThePaidOrder() throws Exception {
        order("H11HS");
        // The general order and its trace id are only seeded here; no other test creates them.
        jdbc.update("INSERT INTO t_order_general (order_no, order_status, trace_id, create_time) VALUES ('H11HS', ?, 'trace-h11hs', NOW())", OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
        // The flight times use the compact yyyyMMddHHmm form, while the segment times below use
        // full date-times.
        jdbc.update("INSERT INTO t_order_flight (flight_id, order_no, biz_no, trip_type, flight_sequence, dep_city_code, arr_airport_code, dep_time, arr_time) "
                + "VALUES ('H11HS-F1','H11HS','H11HS-B','one way',1,'NYC','LHR','202701100800','202701101830')");
        jdbc.update("INSERT INTO t_order_segment (segment_id, order_no, biz_no, flight_id, carrier, flight_no, dep_city_code, arr_city_code, arr_country_code, dep_airport_code, arr_airport_code, dep_date_time, arr_date_time) "
                + "VALUES ('H11HS-S1','H11HS','H11HS-B','H11HS-F1','BA','BA178','NYC','LON','GB','JFK','LHR','2027-01-10 08:00:00','2027-01-10 18:30:00')");
        // Each passenger gets a ticket price and a ticket linked to segment H11HS-S1.
        for (String pax : new String[]{"H11HS-P1", "H11HS-P2"}) {
            jdbc.update("INSERT INTO t_order_ticket_price (order_no, biz_no, passenger_id, order_price, order_tax, order_currency) VALUES ('H11HS','H11HS-B',?,200.00,35.00,'USD')", pax);
            jdbc.update("INSERT INTO t_order_ticket (order_no, biz_no, segment_id, passenger_id, supplier) VALUES ('H11HS','H11HS-B','H11HS-S1',?,'GloryHoliday')", pax);
        }
        insuranceOrder("H11HS", "", "Hepstar", "TRAVEL", null, "TRAVEL_PROTECTION", null, 0);
        send("Topic_Order_Insurance", "H11HS");
        // Waits only on the product order; the status filters in the queries below check that the
        // merchant order and merchant item were issued as well.
        await(() -> status("insurance_order", "insurance_order_no", "H11HS-INS") == ISSUED);
        String masterPolicy = (String) value("SELECT provider_order_no FROM merchant_insurance_order WHERE merchant_insurance_order_no = 'H11HS-MIN' AND status = ?", M_ISSUED);
        // The stub keeps the requests it received in a static map keyed by policy number, so the
        // provider order number read back from the table finds the request sent for this order.
        List<Insured> insureds = AncillaryInsuranceServiceStub.ISSUED.get(masterPolicy).getRequestParameters().getPolicyRequests().getPolicyRequest().get(0).getInsureds();
        // Each insured with the passenger's own gender.
        assertEquals(List.of("ANNA:female", "TOM:male"), insureds.stream().map(i -> i.getFirstName() + ":" + i.getGender()).sorted().collect(Collectors.toList()));
        // The second passenger's item is expected to carry the master policy number plus "-1".
        assertEquals(masterPolicy + "-1", value("SELECT policy_number FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11HS-MIN-P2' AND status = ?", M_ISSUED));
        assertEquals(ISSUED, status("insurance_order_item", "insurance_no", "H11HS-INS-P1"));
    }

    @Test
    void koalaSubscribesThePaidOrderAndTheClaimReachesTheContract() throws Exception {
        order("H11KO");
        // The ref id cancellation:KQ-H11KO is the only Koala-specific input; no flight rows are
        // seeded.
        insuranceOrder("H11KO", "", "Koala", "CFAR", "cancellation:KQ-H11KO", "cancellation", null, 0);
        send("Topic_Order_Koala", "H11KO");
        await(() -> status("insurance_order", "insurance_order_no", "H11KO-INS") == ISSUED);
        // For Koala, the provider order number stored is the merchant order number itself.
        assertEquals("H11KO-MIN", value("SELECT provider_order_no FROM merchant_insurance_order WHERE merchant_insurance_order_no = 'H11KO-MIN' AND status = ?", M_ISSUED));
        String contract = (String) value("SELECT policy_number FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11KO-MIN-P2' AND status = ?", M_ISSUED);
        // Both passengers share one contract; the P1 lookup has no status filter, so it only
        // checks that the numbers are equal.
        assertEquals(contract, value("SELECT policy_number FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11KO-MIN-P1'"));
        assertEquals("active", koalaStub.contractStatus(contract));

        // The claim message is the bare order number string, not a PaymentNotification.
        rocketMQTemplate.syncSend("Topic_Claim_Contract", "H11KO");
        await(() -> "claimed".equals(koalaStub.contractStatus(contract)));
    }

    @Test
    void selfOwnedCfarOrdersAreIssuedOnTheirTag() throws Exception {
        // No order() call is made, so the order has no passenger or contact rows; two separate
        // self-owned CFAR orders hang off H11CF.
        insuranceOrder("H11CF", "1", "Self_owned", "CFAR", null, "CFAR", null, 0);
        insuranceOrder("H11CF", "2", "Self_owned", "CFAR", null, "CFAR", null, 0);
        PaymentNotification notification = PaymentNotification.create("H11CF", null, null, null, "9.00", "USD");
        notification.setAfterSale(false);
        // The part after the colon is the RocketMQ tag, which routes the message to the self-owned
        // CFAR consumer.
        rocketMQTemplate.syncSend("Topic_Order_Self_Owned:CFAR", notification);
        // Waits on the last merchant item of the second order, then checks rows from both orders.
        await(() -> status("merchant_insurance_item", "merchant_insurance_no", "H11CF-MIN2-P2") == M_ISSUED);
        assertEquals(ISSUED, status("insurance_order", "insurance_order_no", "H11CF-INS1"));
        assertEquals(ISSUED, status("insurance_order_item", "insurance_no", "H11CF-INS2-P1"));
        assertEquals(M_ISSUED, status("merchant_insurance_order", "merchant_insurance_order_no", "H11CF-MIN1"));
    }

    @Test
    void tripAddSmsBundleIsOrderedAndTheInFunnelOrderZeroed() throws Exception {
        order("H11SM");
        // Order B is bundled (flag 1) and order F is in-funnel (flag 0); both use the same offer.
        insuranceOrder("H11SM", "B", "TripAdd", "SMS", "OFFER-SMS", "SMS_NOTIFICATION", "SMS_NOTIFICATION:H11", 1);
        insuranceOrder("H11SM", "F", "TripAdd", "SMS", "OFFER-SMS", "SMS_NOTIFICATION", "SMS_NOTIFICATION:H11", 0);
        send("Topic_Order_TripAdd", "H11SM");
        await(() -> status("insurance_order", "insurance_order_no", "H11SM-INSB") == ISSUED);
        String tripAddOrder = (String) value("SELECT provider_order_no FROM merchant_insurance_order WHERE merchant_insurance_order_no = 'H11SM-MINB' AND status = ?", M_ISSUED);
        assertEquals("COMPLETED", tripAddStub.orderStatus(tripAddOrder));
        // The stored policy number is expected to start with "CF".
        assertTrue(((String) value("SELECT policy_number FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11SM-MINB-P2'")).startsWith("CF"));
        // The in-funnel order was not bought again: issued with no cost.
        assertEquals(ISSUED, status("insurance_order", "insurance_order_no", "H11SM-INSF"));
        // compareTo is used instead of equals so that a stored 0 and 0.00 both pass, since
        // BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("SELECT to_price FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11SM-MINF-P1' AND status = ?", M_ISSUED)));
    }

    @Test
    void tripAddBrbIsPricedFromTheOfferAndOrdered() throws Exception {
        order("H11BR");
        // Only arrival fields are seeded on the flight; the segment carries an operating flight
        // number instead of a carrier.
        jdbc.update("INSERT INTO t_order_flight (flight_id, order_no, biz_no, trip_type, flight_sequence, arr_airport_code, arr_time) VALUES ('H11BR-F1','H11BR','H11BR-B','one way',1,'LHR','202701101830')");
        jdbc.update("INSERT INTO t_order_segment (segment_id, order_no, biz_no, flight_id, operating_flight_no, dep_airport_code, arr_airport_code, dep_date_time, arr_date_time) "
                + "VALUES ('H11BR-S1','H11BR','H11BR-B','H11BR-F1','BA178','JFK','LHR','2027-01-10 08:00:00','2027-01-10 18:30:00')");
        // The ref id and offer id are seeded as null, so the LIKE filters below match only after
        // the consumer has stored the new offer values.
        insuranceOrder("H11BR", "", "TripAdd", "BRB", null, "LUGGAGE_PROTECTION", null, 0);
        send("Topic_Order_TripAdd_BRB", "H11BR");
        await(() -> status("insurance_order", "insurance_order_no", "H11BR-INS") == ISSUED);
        // Two luggage items at a total of 12.00 each; each item costs net 10.00 + fee 1.50.
        assertEquals(0, new BigDecimal("24.00").compareTo((BigDecimal) value("SELECT bundle_price FROM merchant_insurance_order WHERE merchant_insurance_order_no = 'H11BR-MIN' AND insurance_ref_id LIKE 'OF%'")));
        // 10.00 + 1.50 = 11.50 for each passenger item.
        assertEquals(0, new BigDecimal("11.50").compareTo((BigDecimal) value("SELECT actual_supplier_amount FROM merchant_insurance_item WHERE merchant_insurance_no = 'H11BR-MIN-P2' AND product_offer_id LIKE 'LUGGAGE_PROTECTION:OF%'")));
        assertEquals(M_ISSUED, status("merchant_insurance_item", "merchant_insurance_no", "H11BR-MIN-P1"));
    }

    @Test
    void tripAddVlgAndEsimExtrasAreOrdered() throws Exception {
        order("H11VL");
        extraOrder("H11VL", "VLG", "H11-VLG");
        order("H11ES");
        extraOrder("H11ES", "eSIM", "H11-ESIM");
        // Both messages are sent before any wait, so the two consumers can run at the same time.
        send("Topic_Order_TripAdd_VLG", "H11VL");
        send("Topic_Order_TripAdd_ESIM", "H11ES");
        for (String orderNo : new String[]{"H11VL", "H11ES"}) {
            // The loop variable of the enhanced for is effectively final, so the await lambda can
            // capture it.
            await(() -> status("extra_order", "extra_order_no", orderNo + "-EXT") == ISSUED);
            String tripAddOrder = (String) value("SELECT provider_order_no FROM merchant_extra_order WHERE merchant_extra_order_no = ? AND status = ?", orderNo + "-MEX", M_ISSUED);
            assertEquals("COMPLETED", tripAddStub.orderStatus(tripAddOrder));
            assertTrue(((String) value("SELECT policy_number FROM merchant_extra_item WHERE merchant_extra_no = ? AND status = ?", orderNo + "-MEX-P2", M_ISSUED)).startsWith("CF"));
            assertEquals(ISSUED, status("extra_order_item", "extra_no", orderNo + "-EXT-P1"));
        }
    }
}
