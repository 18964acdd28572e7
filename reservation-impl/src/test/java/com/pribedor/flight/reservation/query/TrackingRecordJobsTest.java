/*
 * Integration tests that call BuriedPointService and OrderEmailService through Dubbo proxies from
 * ProgramTest's dubbo(...) and then read the tables with jdbc to check what was stored. Each test
 * builds a key from System.nanoTime, so its rows are told apart from rows left by earlier runs.
 * The offer test sends its trace id and language as RpcContext client attachments, which the
 * helper context sets before each call. The report test seeds t_order_general directly before
 * recording reports, because the click counts it later checks depend on those seeded orders
 * sharing one cid.
 */
package com.pribedor.flight.reservation.query;

import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.OrderEmailRecordReq;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferDetail;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferPrice;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerPreReportReq;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerReportReq;
import com.pribedor.flight.reservation.model.req.meta.FindFakeSkyscannerPreReportOrderReq;
import com.pribedor.flight.reservation.model.req.meta.FindSkyscannerClickInfoReq;
import com.pribedor.flight.reservation.model.resp.meta.FakeSkyscannerPreReportOrder;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;
import com.pribedor.flight.reservation.service.BuriedPointService;
import com.pribedor.flight.reservation.service.OrderEmailService;
import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Tracking points (BuriedPointService) and e-mail records (OrderEmailService) over Dubbo. */
class TrackingRecordJobsTest extends ProgramTest {

    /** The payload, typed as the service declares it. */
    private static <T> T body(ReservationResult<T> result) {
        // No cast is needed: T follows the service method's declared ReservationResult type, so
        // callers can assign the payload straight to a List.
        return result.getBusinessObject();
    }

    /**
     * Builds one offer with an ADT and a CHD price, where each total is base plus a fixed tax of
     * 20 for adults and 10 for children; offer("Premium", "300", "240") gives a CHD total of 240 +
     * 10 = 250.
     */
    private static OfferDetail offer(String type, String adtPrice, String chdPrice) {
        OfferDetail detail = new OfferDetail();
        detail.setOfferType(type);
        detail.setIsHaveBaggage("T");
        detail.setChangePenlity("50 USD");
        OfferPrice adt = new OfferPrice();
        adt.setPassengerType("ADT");
        adt.setGrossPrice(new BigDecimal(adtPrice));
        adt.setGrossTax(new BigDecimal("20"));
        adt.setGrossTotalPrice(new BigDecimal(adtPrice).add(new BigDecimal("20")));
        OfferPrice chd = new OfferPrice();
        chd.setPassengerType("CHD");
        chd.setGrossPrice(new BigDecimal(chdPrice));
        chd.setGrossTax(new BigDecimal("10"));
        chd.setGrossTotalPrice(new BigDecimal(chdPrice).add(new BigDecimal("10")));
        // The prices are copied into an ArrayList, so the stored list is mutable, unlike the one
        // List.of returns.
        detail.setOfferPrice(new ArrayList<>(List.of(adt, chd)));
        return detail;
    }

    /**
     * Attachments ride on the next Dubbo call made from this thread; a null lang leaves the "lang"
     * attachment unset so the refusal path can be tested.
     */
    private static void context(String traceId, String lang) {
        // Clearing first is what makes a later context(..., null) really lack "lang" after an
        // earlier call set "EN".
        RpcContext.getClientAttachment().clearAttachments();
        RpcContext.getClientAttachment().setAttachment("traceId", traceId);
        RpcContext.getClientAttachment().setAttachment("brand", "Iwofly");
        RpcContext.getClientAttachment().setAttachment("meta", "Skyscanner");
        RpcContext.getClientAttachment().setAttachment("market", "UK");
        RpcContext.getClientAttachment().setAttachment("userAgent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)");
        if (lang != null) {
            RpcContext.getClientAttachment().setAttachment("lang", lang);
        }
    }

    @Test
    void offerInformationIsTracedOnePointPerSearch() {
        // A unique trace id matters because queryForMap fails unless exactly one row matches.
        String trace = "H13T" + System.nanoTime();
        BuriedPointService service = dubbo(BuriedPointService.class, "1.0.0");
        OfferInformationReq req = new OfferInformationReq();
        req.setFrom("LHR");
        req.setTo("PEK");
        req.setTripType("OW");
        req.setCurrency("GBP");
        req.setAdtPassengerCount(1);
        req.setChdPassengerCount(1);
        req.setSolution("{\"id\":1}");
        req.setOffers(new ArrayList<>(List.of(offer("Basic", "100", "80"), offer("Premium", "300", "240"))));
        context(trace, "EN");
        ReservationResult<?> result = service.offerInformationTraceLog(req);
        assertTrue(result.isSuccess());
        // The outer success covers the RPC call; the payload is itself a ReservationResult whose
        // success says whether the point was accepted.
        assertTrue(((ReservationResult<?>) result.getBusinessObject()).isSuccess());
        Map<String, Object> point = jdbc.queryForMap("SELECT * FROM offer_information_buried_point WHERE trace_id = ?", trace);
        assertEquals("LHR", point.get("from"));
        assertEquals("PEK", point.get("to"));
        // The expected cid is brand, meta and market from the attachments, joined by underscores.
        assertEquals("Iwofly_Skyscanner_UK", point.get("cid"));
        // Two offers were sent, Basic and Premium, so those two flags are "T" and flexible, which
        // was not sent, is "F".
        assertEquals(2, ((Number) point.get("offer_total_count")).intValue());
        assertEquals("T", point.get("basic"));
        assertEquals("F", point.get("flexible"));
        assertEquals("T", point.get("premium"));
        // The stored value is the base ADT price 100 as text, not the total of 120.
        assertEquals("100", point.get("basic_adt_price"));
        assertEquals("250", point.get("premium_chd_total_price"));
        // "Mobile" is expected from the iPhone user agent, and "en" from the attachment "EN" in
        // lower case.
        assertEquals("Mobile", point.get("device_type"));
        assertEquals("en", point.get("lang"));

        // No language in the context: the point is refused and nothing is written.
        String noLang = trace + "X";
        context(noLang, null);
        // Without a language the inner result fails, and the count below confirms that nothing was
        // written.
        assertFalse(((ReservationResult<?>) body(service.offerInformationTraceLog(req))).isSuccess());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM offer_information_buried_point WHERE trace_id = ?", Integer.class, noLang));
        // Clears the attachments so later calls on this thread do not carry them.
        RpcContext.getClientAttachment().clearAttachments();
    }

    @Test
    void skyscannerReportsAreRecordedAndCountedPerCid() {
        // The modulo keeps order numbers short; the suffixes "1" and "2" then give two orders
        // under the shared cid no + "_cid".
        String no = "H13K" + System.nanoTime() % 100000;
        jdbc.update("INSERT INTO t_order_general (order_no, cid) VALUES (?, ?), (?, ?)", no + "1", no + "_cid", no + "2", no + "_cid");
        BuriedPointService service = dubbo(BuriedPointService.class, "1.0.0");
        for (String order : List.of(no + "1", no + "2")) {
            FakeSkyscannerPreReportReq pre = new FakeSkyscannerPreReportReq();
            pre.setOrderNo(order);
            // Only the order ending in "1" is marked fake, which the date query below reads back
            // as 1 and 0.
            pre.setFake(order.endsWith("1"));
            assertTrue(service.recordFakeSkyscannerPreReport(pre).isSuccess());
        }
        FakeSkyscannerReportReq report = new FakeSkyscannerReportReq();
        report.setOrderNo(no + "1");
        report.setFake(true);
        report.setRequestJson("{\"order\":\"" + no + "1\"}");
        assertTrue(service.recordFakeSkyscannerReport(report).isSuccess());
        // The boolean fake flag is stored as 1.
        assertEquals(1, jdbc.queryForObject("SELECT fake FROM fake_skyscanner_report WHERE order_no = ?", Integer.class, no + "1"));

        FindFakeSkyscannerPreReportOrderReq find = new FindFakeSkyscannerPreReportOrderReq();
        find.setStart(LocalDate.now());
        find.setEnd(LocalDate.now());
        // A start and end of today both cover the pre-reports just recorded; orElseThrow fails the
        // test if either order is missing.
        List<FakeSkyscannerPreReportOrder> today = body(service.findFakeSkyscannerPreReport(find));
        assertEquals(1, today.stream().filter(o -> o.getOrderNo().equals(no + "1")).findFirst().orElseThrow().getFake());
        assertEquals(0, today.stream().filter(o -> o.getOrderNo().equals(no + "2")).findFirst().orElseThrow().getFake());
        find.setStart(LocalDate.now().plusDays(1));
        find.setEnd(null);
        // A start of tomorrow with no end finds nothing, since every pre-report was recorded
        // today.
        assertTrue(body(service.findFakeSkyscannerPreReport(find)).isEmpty());

        FindSkyscannerClickInfoReq click = new FindSkyscannerClickInfoReq();
        // LocalDate.toString gives ISO yyyy-MM-dd text.
        click.setDate(LocalDate.now().toString());
        List<SkyscannerCidClickInfo> clicks = body(service.findSkyscannerClickInfo(click));
        // The count is 2 because both seeded orders carry this cid.
        assertEquals(2, clicks.stream().filter(c -> (no + "_cid").equals(c.getCid())).findFirst().orElseThrow().getCount());
        click.setDate(LocalDate.now().minusYears(1).toString());
        // A date one year back matches none of today's rows, so the list is empty.
        assertTrue(body(service.findSkyscannerClickInfo(click)).isEmpty());
    }

    @Test
    void emailRecordsAreSaved() {
        String no = "H13E" + System.nanoTime() % 100000;
        OrderEmailService service = dubbo(OrderEmailService.class, "1.0.0");
        // A whole-minute time with no fraction, so the value read back can be compared with
        // equals.
        LocalDateTime at = LocalDateTime.of(2026, 12, 1, 10, 30);
        // Saves one sent and one unsent record for the same order.
        for (boolean sent : new boolean[]{true, false}) {
            OrderEmailRecordReq req = new OrderEmailRecordReq();
            req.setOrderNo(no);
            req.setOrderType(1);
            req.setOrderStatus("ISSUED");
            req.setEmailAdd("ann@example.com");
            req.setEmailTitle(sent ? "Your ticket" : "Retry");
            req.setSendStatus(sent);
            req.setCreateTime(at);
            req.setUpdateTime(at);
            assertTrue(service.saveEmailRecord(req).isSuccess());
        }
        // ORDER BY id returns the rows in insert order, so the sent record's 1 comes before the
        // unsent record's 0.
        assertEquals(List.of(1, 0), jdbc.queryForList("SELECT send_status FROM t_order_email_history WHERE order_no = ? ORDER BY id", Integer.class, no));
        // LIMIT 1 is enough because both rows were saved with the same create time.
        assertEquals(at, jdbc.queryForObject("SELECT create_time FROM t_order_email_history WHERE order_no = ? LIMIT 1", LocalDateTime.class, no));
    }
}
