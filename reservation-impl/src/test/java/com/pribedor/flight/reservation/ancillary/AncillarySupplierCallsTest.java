/*
 * Drives the ancillary booking service through supplier-facing calls and checks what it writes
 * back. Each test seeds a booking with the static helpers of AncillaryOrdersTest and creates
 * orders through a Dubbo reference to AncillaryBookingService. It then sets up the supplier side
 * by calling the supplier services directly (a subscribed contract, a placed order or a kept trip)
 * and copies their ids into the merchant tables with JdbcTemplate. Only after that does it make
 * the claim, cancel, fulfil, reprice, callback and status-report calls, and it reads their effects
 * from the tables and from the injected stub beans. The message-consumer tests reuse the seat
 * request builder defined here.
 */
package com.pribedor.flight.reservation.ancillary;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.ProgramTest;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.GordianOrderFulfillReq;
import com.pribedor.flight.reservation.model.req.ancillary.CheckinSeatReq;
import com.pribedor.flight.reservation.model.req.three.Ancillary;
import com.pribedor.flight.reservation.model.req.three.SubmitAncillaryStatusReq;
import com.pribedor.flight.reservation.service.AncillaryBookingService;
import com.pribedor.flight.reservation.service.GordianCallbackService;
import com.pribedor.flight.reservation.service.ThreeSubmitAncillaryStatusService;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.subscriptions.KoalaSubscriptionRequestInfo;
import com.pribedor.provider.aggregator.model.gordian.Base;
import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.Markup;
import com.pribedor.provider.aggregator.model.gordian.MoneyAmount;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import com.pribedor.provider.aggregator.model.gordian.Price;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;
import com.pribedor.provider.aggregator.model.koala.KoalaCustomer;
import com.pribedor.provider.aggregator.model.koala.KoalaTraveler;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaReferenceQuote;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequest;
import com.pribedor.provider.aggregator.model.koala.subscriptions.KoalaSubscriptionsRequestData;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCreateOrderRequest;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddCustomer;
import com.pribedor.provider.aggregator.model.tripAdd.orders.TripAddPassengerPurchase;
import com.pribedor.provider.aggregator.service.ancillary.GordianSeatSelectorService;
import com.pribedor.provider.aggregator.service.ancillary.InsuranceService;
import com.pribedor.provider.aggregator.service.ancillary.InsuranceServiceStub;
import com.pribedor.provider.aggregator.service.ancillary.TripAddService;
import com.pribedor.provider.aggregator.service.ancillary.TripAddServiceStub;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.bag;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.baggageOrder;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.booking;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.insurance;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.insuranceOrder;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.list;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.map;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.ok;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.seat;
import static com.pribedor.flight.reservation.ancillary.AncillaryOrdersTest.seatOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Ancillary jobs that reach the suppliers' stand-ins (Koala, TripAdd, Gordian) or take their status reports. */
public class AncillarySupplierCallsTest extends ProgramTest {

    /**
     * Assigned anew before each test by reference(); every test method makes its booking calls
     * through it.
     */
    AncillaryBookingService service;

    @BeforeEach
    void reference() {
        // Made once the program runs: a Dubbo reference needs its application config.
        service = dubbo(AncillaryBookingService.class, "1.0.0");
    }

    /**
     * Injected stub bean whose contract state is read back after the claim, to see what the
     * service left on the supplier side.
     */
    @Autowired
    InsuranceServiceStub koala;
    /**
     * Injected stub bean whose order state is read back after the cancel.
     */
    @Autowired
    TripAddServiceStub tripAdd;

    /**
     * Two independent halves share one method: a contract claim on one order, then a provider
     * order cancellation on a second. The second half reuses the first order number to reach the
     * cancel's failure path.
     */
    @Test
    void koalaContractIsClaimedAndTripAddOrderCancelled() {
        String orderNo = "H10KO1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        ok(service.createInsuranceOrder(insuranceOrder(orderNo, "Koala", list(
                insurance(orderNo + "P1", "Koala", "10", "2"), insurance(orderNo + "P2", "Koala", "10", "2")))));
        // The contract Koala subscribed after payment; its id is kept as the items' policy number.
        KoalaReferenceQuote quote = new KoalaReferenceQuote();
        quote.setReference("CFAR:Q-" + orderNo);
        // Two travellers, one for each insurance item created above.
        quote.setTravelers(list(new KoalaTraveler(), new KoalaTraveler()));
        KoalaSubscriptionsRequestData data = new KoalaSubscriptionsRequestData();
        data.setBookingNumber(orderNo);
        data.setCustomer(new KoalaCustomer());
        data.setQuotes(list(quote));
        KoalaSubscriptionsRequest request = new KoalaSubscriptionsRequest();
        request.setData(data);
        KoalaSubscriptionRequestInfo info = new KoalaSubscriptionRequestInfo();
        info.setKoalaSubscriptionsRequest(request);
        // Subscribing through the Dubbo insurance service creates the contract; the test keeps the
        // id of the first contract in the response.
        String contractId = dubbo(InsuranceService.class, "1.0.0").koalaSubscriptions(info).getBusinessObject().getData().getContracts().get(0).getId();
        // The UPDATE matches every item of the merchant order, so both passengers' items carry the
        // same contract id, which the claim then finds.
        jdbc.update("UPDATE merchant_insurance_item SET policy_number = ? WHERE merchant_order_no = ?", contractId, orderNo);

        // The returned value and the stub's contract state must agree, showing the service both
        // answered and reached the supplier side.
        assertEquals("claimed", ok(service.koalaClaimContract(orderNo)));
        assertEquals("claimed", koala.contractStatus(contractId));
        // An unknown order number does not fail the call: ok still passes the result, whose value
        // is the order number joined to "koalaClaimContract catch failure" with no separator.
        assertEquals("H10-NONEkoalaClaimContract catch failure", ok(service.koalaClaimContract("H10-NONE")));

        String tripAddOrderNo = "H10TA1";
        booking(jdbc, tripAddOrderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // Each item's insuranceRefId matches one product id in the purchase built below (PRD-H10-1
        // and PRD-H10-2).
        var first = insurance(tripAddOrderNo + "P1", "TripAdd", "10", "2");
        first.setInsuranceRefId("PRD-H10-1");
        var second = insurance(tripAddOrderNo + "P2", "TripAdd", "10", "2");
        second.setInsuranceRefId("PRD-H10-2");
        ok(service.createInsuranceOrder(insuranceOrder(tripAddOrderNo, "TripAdd", list(first, second))));
        // The TripAdd order placed after payment; its id is kept on the merchant order.
        TripAddPassengerPurchase purchase = new TripAddPassengerPurchase();
        purchase.setProducts(list("PRD-H10-1", "PRD-H10-2"));
        TripAddCustomer customer = new TripAddCustomer();
        customer.setEmail("doe@example.com");
        TripAddCreateOrderRequest order = new TripAddCreateOrderRequest();
        order.setClient_reference_id(tripAddOrderNo);
        order.setPassenger_purchases(list(purchase));
        order.setCustomer(customer);
        // The provider order is placed directly through the supplier's Dubbo order service; the id
        // it returns is what the cancel must find.
        String tripAddId = dubbo(TripAddService.class, "1.0.0").orders(order).getBusinessObject().getId();
        // Stored on the merchant insurance order row for this order number, where the cancel reads
        // the provider order number.
        jdbc.update("UPDATE merchant_insurance_order SET provider_order_no = ? WHERE order_no = ?", tripAddId, tripAddOrderNo);

        // As with the claim, the cancel is checked both in the returned value and in the stub's
        // record of that provider order.
        assertEquals("CANCELLED", ok(service.tripAddCancelOrder(tripAddOrderNo)));
        assertEquals("CANCELLED", tripAdd.orderStatus(tripAddId));
        // The first order never got a provider_order_no, so cancelling it takes the failure path.
        // The value is the order number plus "tripAddCancelOrder catch failure", and ok still
        // passes it.
        assertEquals(orderNo + "tripAddCancelOrder catch failure", ok(service.tripAddCancelOrder(orderNo)));
    }

    /**
     * Builds one valid seat item of a trip basket for a supplier passenger id, on segment
     * orderNo-S1 at the given row and column. It is priced by a base and a single markup, both
     * given in cents.
     */
    static BasketItem basketSeat(String orderNo, String gordianPassenger, int row, String column, int base, int markup) {
        ProductDetails details = new ProductDetails();
        // The hyphenated segment id is the supplier's form; the ticket rows in the seat test use
        // orderNo + "S1" without the hyphen.
        details.setSegmentId(orderNo + "-S1");
        details.setPassengerId(gordianPassenger);
        details.setRow(row);
        details.setColumn(column);
        BasketItem item = new BasketItem();
        item.setProductType("seat");
        item.setPassengerId(gordianPassenger);
        item.setProductDetails(details);
        BasketItem.Validity validity = new BasketItem.Validity();
        // Set to "valid" here; the seat test later flips one basket item to "invalid" to see its
        // seat expire.
        validity.setStatus("valid");
        item.setValidity(validity);
        Price price = new Price();
        price.setBase(new Base());
        price.getBase().setInSettlementCurrency(money(base));
        Markup markupPrice = new Markup();
        markupPrice.setInSettlementCurrency(money(markup));
        price.setMarkups(list(markupPrice));
        item.setPrice(price);
        return item;
    }

    /**
     * Treats the int as minor units: money(1500) is amount 1500 with two decimal places, that is
     * 15.00, the base the repricing comment calls 15.
     */
    static MoneyAmount money(int cents) {
        MoneyAmount amount = new MoneyAmount();
        amount.setAmount(new BigDecimal(cents));
        amount.setDecimalPlaces(2);
        return amount;
    }

    /**
     * Links a supplier passenger id to a program passenger number under metadata key
     * "passengerId"; the tests rely on this link to match basket items and callback orders to
     * passengers.
     */
    static Passenger gordianPassenger(String id, String passengerNo) {
        Passenger passenger = new Passenger();
        passenger.setPassengerId(id);
        passenger.setMetadata(map("passengerId", passengerNo));
        return passenger;
    }

    /**
     * Public so the message-consumer tests can reuse it. It builds a seat request bound to a
     * supplier trip: the provider order number is the trip id, so later fulfil, update and
     * callback calls that name the trip reach this order.
     */
    public static CheckinSeatReq gordianSeat(String orderNo, String passenger, String tripId) {
        CheckinSeatReq seat = seat(orderNo, passenger, "S1", 2, 6, "4");
        seat.setProvider("gordian");
        seat.setProviderOrderNo(tripId);
        seat.setProviderSearchId("SRCH-" + tripId);
        seat.setProviderCostPrice(new BigDecimal("9"));
        seat.setProviderMarkUpPrice(new BigDecimal("4"));
        seat.setProviderCurrency("USD");
        return seat;
    }

    /**
     * Follows one seat order through fulfilment, repricing from the basket, a callback that issues
     * the seats and bags of the same trip, and a second fulfil that expires a seat the basket no
     * longer holds.
     */
    @Test
    void gordianSeatsAreFulfilledRepricedAndConfirmedByCallback() throws Exception {
        String orderNo = "H10GD1";
        String tripId = "TRIP-" + orderNo;
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        // One ticket per passenger on segment orderNo + "S1"; the pnr column carries two
        // comma-separated records.
        for (String p : new String[]{"P1", "P2"}) {
            jdbc.update("INSERT INTO t_order_ticket (ticket_id, order_no, segment_id, passenger_id, pnr) VALUES (?, ?, ?, ?, 'PNR1,PNR2')",
                    orderNo + p, orderNo, orderNo + "S1", orderNo + p);
        }
        jdbc.update("INSERT INTO t_order_contact (contact_id, order_no, name, email, mobile) VALUES ('C1', ?, 'DOE', 'doe@example.com', '123')", orderNo);
        String seatOrderNo = ok(service.createCheckinSeatOrder(seatOrder(orderNo, list(
                gordianSeat(orderNo, "P1", tripId), gordianSeat(orderNo, "P2", tripId)))));
        // In these tests the merchant order number is the seat order number plus "SP01".
        String merchantSeatOrderNo = seatOrderNo + "SP01";
        // Gordian settles in its own currency: 9 + max(4 * 30%, 5) = 14 USD a seat, which fulfilment sends.
        assertEquals(List.of("USD:14.0000", "USD:14.0000"), jdbc.queryForList(
                "SELECT CONCAT(settle_currency, ':', to_price_settle) FROM merchant_checkin_seat_item WHERE order_no = ?", String.class, orderNo));
        // The map and trip stay referenced so that the end of the test can flip b2's validity and
        // keep the trip again; LinkedHashMap keeps b1 ahead of b2.
        Map<String, BasketItem> basket = new LinkedHashMap<>();
        // b1 is for g1 at 14C, with base 1500 and markup 2000 cents (15 and 20); b2 is for g2 at
        // 14D, with 10 and 10.
        basket.put("b1", basketSeat(orderNo, "g1", 14, "C", 1500, 2000));
        basket.put("b2", basketSeat(orderNo, "g2", 14, "D", 1000, 1000));
        GordianGetTripResponse trip = new GordianGetTripResponse();
        trip.setBasket(basket);
        // g1 and g2 resolve through their metadata to passengers P1 and P2 of this order.
        trip.setPassengers(list(gordianPassenger("g1", orderNo + "P1"), gordianPassenger("g2", orderNo + "P2")));
        // Kept under the trip id that both seat requests carry as their provider order number.
        dubbo(GordianSeatSelectorService.class, "1.0.0").keepTrip(tripId, trip);

        GordianOrderFulfillReq fulfil = new GordianOrderFulfillReq();
        fulfil.setOrderNo(orderNo);
        fulfil.setTripId(tripId);
        // The call reports success at once, while the order status moves later, hence the await
        // below.
        assertEquals(true, service.gordianFulfill(fulfil).isSuccess());
        await(() -> Integer.valueOf(OrderStatusEnum.ISSUING.getProductOrderCode()).equals(jdbc.queryForObject(
                "SELECT status FROM checkin_seat_order WHERE checkin_seat_order_no = ?", Integer.class, seatOrderNo)));
        // The merchant order holds the supplier-side code for the same state, while the customer
        // order holds the product-side code.
        assertEquals(OrderStatusEnum.ISSUING.getSupplierOrderCode(), jdbc.queryForObject(
                "SELECT status FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = ?", Integer.class, merchantSeatOrderNo));

        // Basket prices: 15 + max(20 * 30%, 5) = 21 and 10 + max(10 * 30%, 5) = 15.
        assertEquals(true, service.updateGordianSeat(merchantSeatOrderNo, tripId).isSuccess());
        // 36 = 21 + 15, the two repriced seats; compareTo ignores scale, so a stored 36.0000
        // passes.
        assertEquals(0, new BigDecimal("36").compareTo(jdbc.queryForObject(
                "SELECT sale_price FROM merchant_checkin_seat_order WHERE merchant_checkin_seat_order_no = ?", BigDecimal.class, merchantSeatOrderNo)));
        // P1's seat now follows basket item b1: row 14, column C.
        assertEquals("14C", jdbc.queryForObject("SELECT CONCAT(seat_map_row, seat_map_column) FROM merchant_checkin_seat_item WHERE passenger_no = ?",
                String.class, orderNo + "P1"));
        // Fulfilment settles the new prices.
        assertEquals(List.of("USD:21.0000", "USD:15.0000"), jdbc.queryForList(
                "SELECT CONCAT(settle_currency, ':', to_price_settle) FROM merchant_checkin_seat_item WHERE order_no = ? ORDER BY passenger_no", String.class, orderNo));
        // An unknown merchant order number comes back as a result carrying the FAILURE code.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), service.updateGordianSeat("H10-NONE", tripId).getBusinessResultCode());

        // Bags bought through the same Gordian trip.
        var bag1 = bag(orderNo + "P1", orderNo + "F1", "30", "20", "50");
        var bag2 = bag(orderNo + "P2", orderNo + "F1", "30", "20", "50");
        // Both bags get the seat supplier's provider value so that the trip callback below can
        // issue them.
        bag1.setProvider("gordian");
        bag2.setProvider("gordian");
        String baggageOrderNo = ok(service.createBaggageOrder(baggageOrder(orderNo, list(bag1, bag2))));
        // The trip id becomes the baggage order's provider order number, which is how a callback
        // naming the trip reaches these bags.
        jdbc.update("UPDATE merchant_baggage_order SET provider_order_no = ? WHERE order_no = ?", tripId, orderNo);

        GordianCallbackService callbacks = dubbo(GordianCallbackService.class, "1.0.0");
        Map<String, Object> orders = new LinkedHashMap<>();
        // The fulfilled seats are 15A and 15B, not the basket's 14C and 14D, so the later 15B
        // check shows the callback's own positions.
        orders.put("o1", map("productType", "seat", "status", "fulfilled",
                "productDetails", map("segmentId", orderNo + "-S1", "passengerId", "g1", "row", 15, "column", "A")));
        orders.put("o2", map("productType", "seat", "status", "fulfilled",
                "productDetails", map("segmentId", orderNo + "-S1", "passengerId", "g2", "row", 15, "column", "B")));
        // Bags name a journey rather than a segment; the journeys list below maps J1 to segment
        // orderNo-S1.
        orders.put("o3", map("productType", "bag", "status", "fulfilled", "productDetails", map("journeyId", "J1", "passengerId", "g1")));
        orders.put("o4", map("productType", "bag", "status", "fulfilled", "productDetails", map("journeyId", "J1", "passengerId", "g2")));
        Map<String, Object> callbackTrip = map("tripId", tripId,
                "journeys", list(map("journeyId", "J1", "segments", list(map("segmentId", orderNo + "-S1")))),
                "passengers", list(map("passengerId", "g1", "metadata", map("passengerId", orderNo + "P1")),
                        map("passengerId", "g2", "metadata", map("passengerId", orderNo + "P2"))),
                "orders", orders);
        // The same trip sent under event "basket_updated" gets the FAILURE result code; only the
        // completed-fulfilment event is expected to succeed.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), callbacks.gordianReceiveCallback(
                JSON.toJSONString(map("event", "basket_updated", "trip", callbackTrip))).getBusinessResultCode());
        // Checked with no await, so the statuses asserted next are already written when the call
        // returns.
        assertEquals(true, callbacks.gordianReceiveCallback(JSON.toJSONString(map("event", "fulfillment_completed", "trip", callbackTrip))).isSuccess());
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), jdbc.queryForObject(
                "SELECT status FROM checkin_seat_order WHERE checkin_seat_order_no = ?", Integer.class, seatOrderNo));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM checkin_seat_order_item WHERE checkin_seat_order_no = ? AND status = ?",
                Integer.class, seatOrderNo, OrderStatusEnum.ISSUED.getProductOrderCode()));
        // 15B comes from callback order o2, replacing the 14D that basket item b2 held.
        assertEquals("15B", jdbc.queryForObject("SELECT CONCAT(seat_map_row, seat_map_column) FROM merchant_checkin_seat_item WHERE passenger_no = ?",
                String.class, orderNo + "P2"));
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), jdbc.queryForObject(
                "SELECT status FROM baggage_order WHERE baggage_order_no = ?", Integer.class, baggageOrderNo));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM baggage_order_item WHERE baggage_order_no = ? AND status = ?",
                Integer.class, baggageOrderNo, OrderStatusEnum.ISSUED.getProductOrderCode()));

        // A seat Gordian no longer holds is marked expired; its segment id comes with a hyphen.
        basket.get("b2").getValidity().setStatus("invalid");
        // The trip is kept again, now with b2 invalid, before the second fulfil.
        dubbo(GordianSeatSelectorService.class, "1.0.0").keepTrip(tripId, trip);
        // Fulfilling again still reports success even though one basket item is invalid.
        assertEquals(true, service.gordianFulfill(fulfil).isSuccess());
        // Only P2, g2's passenger, is checked; its merchant item now carries the supplier-side
        // code for EXPIRED.
        assertEquals(OrderStatusEnum.EXPIRED.getSupplierOrderCode(), jdbc.queryForObject(
                "SELECT status FROM merchant_checkin_seat_item WHERE passenger_no = ?", Integer.class, orderNo + "P2"));
    }

    /**
     * Builds one line of a supplier status report: platform order, passenger name, numeric status
     * and an optional seat number, on a fixed FRA to LHR leg.
     */
    static Ancillary report(String platformOrder, String paxName, int status, String seatNo) {
        Ancillary ancillary = new Ancillary();
        ancillary.setPlatformOrder(platformOrder);
        ancillary.setPaxName(paxName);
        ancillary.setStatus(status);
        ancillary.setDepAirport("FRA");
        ancillary.setArrAirport("LHR");
        ancillary.setSeatNo(seatNo);
        return ancillary;
    }

    /**
     * One report issues a whole baggage order; a mixed seat report issues one item yet fails the
     * order; a report for an unsupported product type is refused.
     */
    @Test
    void supplierStatusReportsIssueBaggageAndSeats() {
        String orderNo = "H10TS1";
        booking(jdbc, orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
        String baggageOrderNo = ok(service.createBaggageOrder(baggageOrder(orderNo, list(
                bag(orderNo + "P1", orderNo + "F1", "30", "20", "50"), bag(orderNo + "P2", orderNo + "F1", "30", "20", "50")))));
        String seatOrderNo = ok(service.createCheckinSeatOrder(seatOrder(orderNo, list(
                seat(orderNo, "P1", "S1", 2, 4, "4"), seat(orderNo, "P2", "S1", 2, 4, "4")))));
        ThreeSubmitAncillaryStatusService reports = dubbo(ThreeSubmitAncillaryStatusService.class, "1.0.0");

        SubmitAncillaryStatusReq bags = new SubmitAncillaryStatusReq();
        bags.setProductType("Bag");
        bags.setRequestType(0);
        // Both lines name the merchant order (baggage order number plus "SP01") with status 1, and
        // each item and then the order end up issued.
        bags.setAncillaryStatusDetailList(list(report(baggageOrderNo + "SP01", "DOE/JOHNP1", 1, null),
                report(baggageOrderNo + "SP01", "DOE/JOHNP2", 1, null)));
        assertEquals(true, reports.submitAncillaryStatus(bags).isSuccess());
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), jdbc.queryForObject(
                "SELECT status FROM baggage_order WHERE baggage_order_no = ?", Integer.class, baggageOrderNo));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM baggage_order_item WHERE baggage_order_no = ? AND status = ?",
                Integer.class, baggageOrderNo, OrderStatusEnum.ISSUED.getProductOrderCode()));

        // One seat issued, one failed: the seat order fails as a whole.
        SubmitAncillaryStatusReq seats = new SubmitAncillaryStatusReq();
        seats.setProductType("Seat");
        seats.setRequestType(0);
        // Status 1 with seat 21F issues P1; status 2 with no seat fails P2.
        seats.setAncillaryStatusDetailList(list(report(seatOrderNo + "SP01", "DOE/JOHNP1", 1, "21F"),
                report(seatOrderNo + "SP01", "DOE/JOHNP2", 2, null)));
        assertEquals(true, reports.submitAncillaryStatus(seats).isSuccess());
        // The reported "21F" reads back as 21F when the stored row and column are joined.
        assertEquals("21F", jdbc.queryForObject("SELECT CONCAT(seat_map_row, seat_map_column) FROM merchant_checkin_seat_item WHERE passenger_no = ?",
                String.class, orderNo + "P1"));
        assertEquals(OrderStatusEnum.ISSUED.getProductOrderCode(), jdbc.queryForObject(
                "SELECT status FROM checkin_seat_order_item WHERE passenger_no = ?", Integer.class, orderNo + "P1"));
        assertEquals(OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode(), jdbc.queryForObject(
                "SELECT status FROM checkin_seat_order WHERE checkin_seat_order_no = ?", Integer.class, seatOrderNo));

        // The same request with only the product type changed to "Meal" is refused with the
        // FAILURE result code.
        seats.setProductType("Meal");
        ReservationResult<?> refused = reports.submitAncillaryStatus(seats);
        assertEquals(ReservationResultEnum.FAILURE.getCode(), refused.getBusinessResultCode());
    }
}
