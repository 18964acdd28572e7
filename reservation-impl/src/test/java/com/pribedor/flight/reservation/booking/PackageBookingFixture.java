/*
 * Builds the shared inputs of the package booking tests: a fixed reservation of two passengers on
 * one flight of two segments, the matching submit request, and a Dubbo proxy of the booking
 * service that carries a product context in its client attachments. Subclasses call booking()
 * before every remote call, initiate with reservation(tag), then submit with submitReq and the
 * order number that initiate answered; submittedOrder chains these two steps. The tag runs through
 * names, card numbers, e-mail and trace ids, so later ticket callbacks and trace id lookups can be
 * matched back to one booking.
 */
package com.pribedor.flight.reservation.booking;

import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.service.PackageBookingService;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.quotation.model.offer.OfferDetail;
import org.apache.dubbo.rpc.RpcContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A booking of two passengers (adult, child) on one flight PEK-FRA-JFK of two segments, priced in EUR. */
abstract class PackageBookingFixture extends ProgramTest {

    /** A mutable list: Dubbo's serialization cannot write the JDK's immutable ones. */
    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Arrays.asList is fixed in size and backed by the array, so copying it into an ArrayList
        // gives a growable list of the same items.
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    static PackageBookingService booking() {
        // Calls without a tag all share this one trace id, so only bookings made through
        // submittedOrder can be told apart by trace id.
        return booking("h9-trace");
    }

    /** The booking service over Dubbo, called with the product context of a Skytours DE site and this trace id. */
    static PackageBookingService booking(String traceId) {
        // The attachments are set each time before the proxy is handed out, so the remote call
        // made with it right after carries this context; the lifecycle test expects brand, meta
        // and market back as the order's cid, joined by underscores.
        RpcContext.getClientAttachment().setAttachment("brand", "Skytours");
        RpcContext.getClientAttachment().setAttachment("meta", "H9META");
        RpcContext.getClientAttachment().setAttachment("market", "DE");
        RpcContext.getClientAttachment().setAttachment("lang", "EN");
        RpcContext.getClientAttachment().setAttachment("traceId", traceId);
        // The proxy is built once, on first use, and then shared by every test in the JVM through
        // the static field; only the attachments change between calls.
        if (service == null) {
            service = dubbo(PackageBookingService.class, "1.0.0");
        }
        return service;
    }

    private static PackageBookingService service;

    /** Passengers are named after the tag, so every booking has its own hash and is not reused. */
    static ReservationInfo reservation(String tag) {
        Flight flight = new Flight();
        flight.setFlightId("F1");
        flight.setCurrency("EUR");
        flight.setVerifyCurrency("USD");
        flight.setTripType("one way");
        flight.setDuration("PT14H");
        flight.setCrossDayDetails(new ArrayList<>());
        // Sale price plus tax gives the order price the tests expect: adult 110+20=130 and child
        // 90+15=105, 235 in all; cost 100+20 plus 80+15 gives 215. An infant price is set, but no
        // infant passenger is booked.
        flight.setAdultPriceInfo(price("ADT", "100", "20", "110", "20"));
        flight.setChildPriceInfo(price("CHD", "80", "15", "90", "15"));
        flight.setInfantPriceInfo(price("INF", "10", "0", "10", "0"));
        // Both segments belong to the one flight, so each of the two passengers gets a ticket for
        // each segment, four in all.
        flight.setSegments(new ArrayList<>(List.of(
                segment("PEK", "FRA", "LH721", "202701101000", "202701101500"),
                segment("FRA", "JFK", "LH400", "202701101700", "202701102000"))));
        Journey journey = new Journey();
        journey.setFlights(new ArrayList<>(List.of(flight)));
        Contact contact = new Contact();
        contact.setName("Ann " + tag);
        contact.setEmail(tag.toLowerCase() + "@example.com");
        contact.setMobile("86-13800000000");
        ReservationInfo info = new ReservationInfo();
        info.setJourney(journey);
        // Age type 0 is stored as ADT and 1 as CHD, as the lifecycle test reads back; the card
        // numbers E+tag+1 and E+tag+2 are the ones the ticket callbacks send to tie ticket numbers
        // to passengers.
        info.setPassengers(new ArrayList<>(List.of(
                passenger(tag, "ANN", 0, "19800101", "F", "E" + tag + "1"),
                passenger(tag, "BEN", 1, "20200101", "M", "E" + tag + "2"))));
        info.setContact(contact);
        info.setOfferType("Basic");
        info.setSplit(false);
        info.setVerifyRefTraceId("h9-verify-" + tag);
        return info;
    }

    static PriceBoxInfo price(String type, String cost, String costTax, String sale, String saleTax) {
        PriceBoxInfo p = new PriceBoxInfo();
        p.setPassengerType(type);
        p.setCostCurrency("EUR");
        p.setCostPrice(new BigDecimal(cost));
        p.setCostTax(new BigDecimal(costTax));
        p.setSalePrice(new BigDecimal(sale));
        p.setSaleTax(new BigDecimal(saleTax));
        p.setOrderCurrency("EUR");
        // Promotion price and tax equal the sale ones, so the promotion changes no amount.
        p.setPromotionPrice(new BigDecimal(sale));
        p.setPromotionTax(new BigDecimal(saleTax));
        p.setPromotionCurrency("EUR");
        p.setRuleDetails(new HashMap<>());
        return p;
    }

    static Segment segment(String dep, String arr, String flightNo, String depTime, String arrTime) {
        Segment s = new Segment();
        s.setCarrier("LH");
        s.setAirlineCode("LH");
        s.setFlightNumber(flightNo);
        s.setCabin("Y");
        s.setCabinClass("Economy");
        s.setCodeShare(false);
        s.setDepAirport(dep);
        s.setArrAirport(arr);
        s.setDepCityCode(dep);
        s.setArrCityCode(arr);
        s.setDepTime(depTime);
        s.setArrTime(arrTime);
        s.setSupplier("GH");
        s.setPenaltyInfo("no refund");
        s.setSupplierPenaltyInfo("no refund");
        // The verify id is the airport pair, for example "PEKFRA" for the first segment.
        s.setSegmentVerifyId(dep + arr);
        return s;
    }

    static Passenger passenger(String tag, String first, long ageType, String birthday, String gender, String card) {
        Passenger p = new Passenger();
        p.setPassengerFrontNo(tag + first);
        p.setFirstName(first);
        // The supplier reports names as last name, slash, first name, so the tag "PAY" gives
        // "H9PAY/ANN".
        p.setLastName("H9" + tag);
        p.setAgeType(ageType);
        p.setBirthday(birthday);
        p.setGender(gender);
        p.setNationality("DE");
        p.setCardType("Passport");
        p.setCardNum(card);
        p.setCardExpired("20300101");
        return p;
    }

    static SubmitReq submitReq(String orderNo) {
        Routing routing = new Routing();
        routing.setProviderName("GH-Stub");
        routing.setCurrency("EUR");
        // The routing prices equal the fixture's adult and child cost prices, so the supplier
        // order is priced at 100+20+80+15=215, as the lifecycle test asserts.
        routing.setAdultPrice(100.0);
        routing.setAdultTax(20.0);
        routing.setChildPrice(80.0);
        routing.setChildTax(15.0);
        routing.setAutoPricechasing(0.0);
        routing.setFromSegments(new ArrayList<>(List.of(proSegment("PEK", "FRA", "LH721"), proSegment("FRA", "JFK", "LH400"))));
        OfferDetail offer = new OfferDetail();
        offer.setTripType("1");
        offer.setProviderCode("GH");
        // The session id is built from the order number passed in, so each order's submit has its
        // own session.
        offer.setSessionId("h9-session-" + orderNo);
        offer.setRouting(routing);
        SubmitReq req = new SubmitReq();
        req.setOrderNo(orderNo);
        req.setOfferDetail(offer);
        return req;
    }

    static ProSegment proSegment(String dep, String arr, String flightNo) {
        ProSegment s = new ProSegment();
        s.setCarrier("LH");
        s.setFlightNumber(flightNo);
        s.setDepAirport(dep);
        s.setArrAirport(arr);
        return s;
    }

    /** Initiates and submits a booking; answers its order number. */
    static String submittedOrder(String tag) {
        // Both calls use the trace id "h9-trace-" plus the tag; the queries test finds the order
        // again through it with selectOrderNoByTraceIds.
        ReservationResult<PackageTicketOrder> initiated = booking("h9-trace-" + tag).initiate(reservation(tag));
        assertTrue(initiated.isSuccess(), "initiate " + tag);
        String orderNo = ((PackageTicketOrder) initiated.getBusinessObject()).getOrderNo();
        assertTrue(booking("h9-trace-" + tag).submit(submitReq(orderNo)).isSuccess(), "submit " + tag);
        return orderNo;
    }

    Integer generalStatus(String orderNo) {
        // Spring's queryForObject throws when no row matches, so this is only for an order that
        // was written; it answers the general order's status code, for example 3 after submit.
        return jdbc.queryForObject("select order_status from t_order_general where order_no = ?", Integer.class, orderNo);
    }
}
