/*
 * Test base class that writes one issued round-trip booking straight into the order tables, then
 * asks the ticketing service over Dubbo to ticket it. It also has helpers for refund rows and for
 * amount checks. issuedOrder derives every key from the given order number: the biz number is no +
 * "FT01", the supplier part is biz + "SP01", flights are no + "F1"/"F2", segments are no +
 * "S1"/"S2" and passengers are no + "P1"/"P2". refundRows builds its foreign keys with the same
 * rules, so its rows join onto an order only if issuedOrder wrote that number first. Every write
 * goes through insert, which uses the jdbc template from ProgramTest.
 */
package com.pribedor.flight.reservation.aftersale;

import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.service.FlightTicketService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An issued booking written as rows: two flights (PEK-LHR, LHR-PEK, one segment each), an adult WANG/LEI and a
 * child WANG/MEI, tickets on both segments, searched in EUR and paid in USD, supplier GloryHoliday (its order sent for
 * ticketing to the supplier stand-in). Numbered as the program numbers them: biz XFT01, supplier XFT01SP01. The
 * DingTalk robot's posts land in POSTS.
 */
abstract class IssuedOrderFixture extends ProgramTest {

    /**
     * Refund penalty rules as JSON, one per passenger type, with an adult fee of 30 and a child
     * fee of 20; issuedOrder stores the same text on both segments.
     */
    static final String PENALTIES = "[{\"passengerType\":\"ADT\",\"penaltyCategory\":\"REFUND\",\"ruleType\":2,\"penaltyStatus\":\"H\","
            + "\"penaltyFee\":30,\"noshowStatus\":\"T\",\"noshowTime\":2},{\"passengerType\":\"CHD\",\"penaltyCategory\":\"REFUND\","
            + "\"ruleType\":2,\"penaltyStatus\":\"H\",\"penaltyFee\":20,\"noshowStatus\":\"T\",\"noshowTime\":2}]";
    /**
     * The supplier's copy of the rules with lower fees: adult 30 becomes 25 and child 20 becomes
     * 15. Only the fees change because no other "30" or "20" occurs in the text, and the first
     * replacement adds no "20".
     */
    static final String SUPPLIER_PENALTIES = PENALTIES.replace("30", "25").replace("20", "15");

    /** Writes the issued booking under this order number; answers the supplier's order number. */
    protected String issuedOrder(String no) {
        // Cut to whole seconds so the stored timestamps carry no fraction that a second-precision
        // column would drop.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // Outbound departure is 30 days ahead at 9:00; withMinute leaves the seconds of now in
        // place.
        LocalDateTime out = now.plusDays(30).withHour(9).withMinute(0);
        // The supplier order number is "GH" plus the order number; it is written on the supplier
        // row and on every ticket, then sent in the ticketing request and returned.
        String supplierNo = "GH" + no;
        String biz = no + "FT01";
        // Order header, with the order priced in EUR and paid in USD, created two days ago.
        insert("t_order_general", "order_no", no, "brand", "skytours", "cid", "CID1", "meta", "web", "market", "uk",
                "order_price", 640, "order_currency", "EUR", "pay_price", 696, "pay_currency", "USD", "order_status", 9,
                "create_time", now.minusDays(2));
        insert("t_order_biz_air", "biz_no", biz, "order_no", no, "brand", "skytours", "market", "uk", "order_status", 10,
                "search_currency", "EUR", "pay_currency", "USD", "supplier", "GloryHoliday", "offer_type", "Basic",
                "language", "en", "order_exchange_rate", "{}", "create_time", now.minusDays(2));
        // The single supplier part that every segment and ticket refers to through biz + "SP01".
        insert("t_order_biz_air_supplier", "biz_no", biz, "biz_supplier_no", biz + "SP01", "order_no", no, "supplier", "GloryHoliday",
                "supplier_order_no", supplierNo, "order_status", 8);
        // Per leg: departure airport, city and country, then arrival airport, city and country,
        // then flight number; leg[6] feeds both the marketing and operating flight numbers.
        String[][] legs = {{"PEK", "BJS", "CN", "LHR", "LON", "GB", "CA937"}, {"LHR", "LON", "GB", "PEK", "BJS", "CN", "CA938"}};
        for (int i = 0; i < 2; i++) {
            String[] leg = legs[i];
            // The return leg departs 10 days after the outbound (i = 1 gives 10 days; i = 0 gives
            // none).
            LocalDateTime dep = out.plusDays(10L * i);
            // Eleven hours in the air, which agrees with the duration column's 660 minutes.
            LocalDateTime arr = dep.plusHours(11);
            String flightId = no + "F" + (i + 1);
            String segmentId = no + "S" + (i + 1);
            // The departure and arrival times are stored twice: as ISO text in dep_time and as
            // timestamps in the _db columns.
            insert("t_order_flight", "flight_id", flightId, "order_no", no, "biz_no", biz, "trip_type", "round trip",
                    "flight_sequence", i + 1, "dep_airport_code", leg[0], "dep_city_code", leg[1], "arr_airport_code", leg[3],
                    "arr_city_code", leg[4], "duration", "660", "dep_time", dep.toString(), "arr_time", arr.toString(),
                    "dep_time_db", dep, "arr_time_db", arr);
            insert("t_order_segment", "segment_id", segmentId, "order_no", no, "biz_no", biz, "biz_supplier_no", biz + "SP01",
                    "flight_id", flightId, "carrier", "CA", "flight_no", leg[6], "operating_carrier", "CA", "operating_flight_no", leg[6],
                    "cabin", "Y", "cabin_class", "ECONOMY", "dep_airport_code", leg[0], "dep_city_code", leg[1], "dep_country_code", leg[2],
                    "dep_terminal", "T3", "arr_airport_code", leg[3], "arr_city_code", leg[4], "arr_country_code", leg[5],
                    "arr_terminal", "T2", "dep_date_time", dep, "arr_date_time", arr, "dep_time_db", dep, "arr_time_db", arr,
                    "penalty_info", PENALTIES, "penalty_info_key", "PK1", "supplier_penalty_info", SUPPLIER_PENALTIES,
                    "supplier_penalty_info_key", "SPK1");
        }
        // Per passenger: id suffix, first name, type, gender, birthday, order price, tax, and cost
        // price; the tax value fills both order_tax and cost_tax.
        Object[][] pax = {{"P1", "LEI", "ADT", "MALE", LocalDate.of(1985, 3, 1), 200, 50, 180},
                {"P2", "MEI", "CHD", "FEMALE", LocalDate.of(2016, 6, 1), 150, 40, 130}};
        for (Object[] p : pax) {
            String passengerId = no + p[0];
            insert("t_order_passenger", "passenger_id", passengerId, "order_no", no, "biz_no", biz, "first_name", p[1],
                    "last_name", "WANG", "passenger_type", p[2], "passenger_gender", p[3], "birthday", p[4], "country_code", "CN",
                    "card_type", "Passport", "card_no", "E" + p[0]);
            // One price row per passenger in EUR; for the adult, 200 + 50 tax is sold and 180 + 50
            // tax is the cost.
            insert("t_order_ticket_price", "ticket_price_id", passengerId + "TP", "order_no", no, "biz_no", biz, "passenger_id", passengerId,
                    "order_price", p[5], "order_tax", p[6], "order_currency", "EUR", "cost_price", p[7], "cost_tax", p[6], "cost_currency", "EUR");
            // One ticket per passenger per segment, four in all; segment_id no + "S" + i matches
            // the segment ids written above, and ticket numbers come out like "999-P11".
            for (int i = 1; i <= 2; i++) {
                insert("t_order_ticket", "ticket_id", passengerId + "T" + i, "order_no", no, "biz_no", biz, "biz_supplier_no", biz + "SP01",
                        "segment_id", no + "S" + i, "passenger_id", passengerId, "ticket_no", "999-" + p[0] + i, "pnr", "PNR" + no,
                        "air_pnr", "AIR" + no, "supplier", "GloryHoliday", "supplier_order_no", supplierNo);
            }
        }
        insert("t_order_contact", "contact_id", no + "C", "order_no", no, "biz_no", biz, "name", "Wang Lei", "email", "lei.wang@example.com");
        // The program's request for ticketing, as the supplier got it.
        TicketRequest ticketing = new TicketRequest();
        ticketing.setOrderNo(supplierNo);
        ticketing.setPlatformOrderNo(biz + "SP01");
        ticketing.setProvideCode("GloryHoliday");
        // The test fails here unless the remote ticketing call reports success; the row writes
        // above are complete before it is made.
        assertTrue(dubbo(FlightTicketService.class, "1.0.0").ticket(ticketing).isSuccess());
        return supplierNo;
    }

    /** A refund of the given passengers of the order (written as the program writes one), in the given state. */
    protected void refundRows(String no, String refundOrderNo, int status, String refundType, String... passengerIds) {
        // One refund header with fixed USD totals and journey text, whatever passengers are given;
        // with no passenger ids, only this header is written.
        insert("t_order_refund", "refund_order_no", refundOrderNo, "order_no", no, "order_status", status, "refund_type", refundType,
                "user_total", 383.93, "user_total_currency", "USD", "journey", "PEK-LHR;LHR-PEK", "refund_user", "[\"WANG/LEI\"]");
        // Passenger ids are the short forms such as "P1", prefixed here with the order number to
        // match the ids issuedOrder wrote.
        for (String passengerId : passengerIds) {
            // Refund product per passenger, linked to the original biz number no + "FT01" and
            // identified by refundOrderNo + passengerId.
            insert("t_order_refund_product", "refund_order_no", refundOrderNo, "refund_biz_no", refundOrderNo + "FT01",
                    "refund_biz_id", refundOrderNo + passengerId, "biz_no", no + "FT01", "product_order_no", no + "FT01",
                    "passenger_id", no + passengerId, "refund_order_type", 1, "refund_type", refundType, "refund_method", "Cash",
                    "order_status", status, "refund_amount", 219.14, "refund_amount_currency", "USD", "update_user", "agent1");
            // Supplier-side refund ticket per passenger in EUR; its refund_ticket_no depends only
            // on the refund order number, so every passenger's row gets the same value.
            insert("t_order_refund_ticket", "refund_ticket_no", refundOrderNo + "FT01SP01", "refund_biz_no", refundOrderNo + "FT01",
                    "refund_order_no", refundOrderNo, "biz_no", no + "FT01", "refund_biz_id", refundOrderNo + passengerId,
                    "order_status", 2, "refund_amount", 205, "refund_amount_currency", "EUR", "supplier", "GloryHoliday");
        }
    }

    /** INSERT of one row from column/value pairs, values as parameters. */
    protected void insert(String table, Object... columnsAndValues) {
        // Arguments alternate column, value, column, value. For ("t", "a", 1, "b", 2) this builds
        // INSERT INTO t (`a`,`b`) VALUES (?,?) with parameters [1, 2].
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[columnsAndValues.length / 2];
        // An odd-length argument list fails on the read of i + 1 with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.append(i == 0 ? "" : ",").append('`').append(columnsAndValues[i]).append('`');
            marks.append(i == 0 ? "?" : ",?");
            values[i / 2] = columnsAndValues[i + 1];
        }
        // Only the values are bound as parameters; the table name and column names are placed into
        // the SQL text as given.
        jdbc.update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    /**
     * Compares by numeric value, so "4.5" matches 4.50 whatever the scale. The actual value goes
     * through String.valueOf, so any number type or numeric string works; a null becomes "null"
     * and fails in the BigDecimal constructor.
     */
    protected static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }
}
