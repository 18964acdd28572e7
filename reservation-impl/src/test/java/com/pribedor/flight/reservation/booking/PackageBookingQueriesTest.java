/*
 * Checks the read-side and pricing calls of the booking service against a submitted booking:
 * detail, general order, risk data, lookup by trace id, second baggage support, the refund risk
 * listing and the expected profit recalculation. The profit test builds a verified offer whose
 * solution and offer ids match an OfferInfo, along with price policies for each passenger, then
 * reads the product and ticket price rows over JDBC.
 */
package com.pribedor.flight.reservation.booking;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.quotation.model.context.VerifyRequestModel;
import com.pribedor.quotation.model.context.enums.PolicyType;
import com.pribedor.quotation.model.offer.OfferPricePolicyDetail;
import com.pribedor.quotation.model.offer.OfferResult;
import com.pribedor.quotation.model.response.Offer;
import com.pribedor.quotation.model.response.Price;
import com.pribedor.quotation.model.response.Solution;
import com.pribedor.quotation.model.response.SolutionResponse;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageBookingQueriesTest extends PackageBookingFixture {

    @Test
    void theQueriesAnswerFromTheSubmittedBooking() {
        String orderNo = submittedOrder("QRY");
        String bizNo = orderNo + "FT01";

        ReservationResult<List<PackageTicketOrder>> detail = booking().getDetail(orderNo, null);
        assertTrue(detail.isSuccess());
        // The order's one product, numbered FT01, at status 3 with both passengers, both segments
        // in order and the tag's e-mail.
        PackageTicketOrder order = ((List<PackageTicketOrder>) detail.getBusinessObject()).get(0);
        assertEquals(bizNo, order.getBizNo());
        assertEquals(3, order.getGeneralOrderCode());
        assertEquals(2, order.getPassengers().size());
        assertEquals(List.of("LH721", "LH400"), order.getJourney().getFlights().get(0).getSegments().stream().map(s -> s.getFlightNumber()).toList());
        assertEquals("qry@example.com", order.getContact().getEmail());
        assertFalse(booking().getDetail("H9-NO-SUCH", null).isSuccess());

        GeneralOrder general = booking().getGeneralOrder(orderNo).getBusinessObject();
        assertEquals(3, general.getGeneralOrderCode());
        assertEquals("GH", general.getSupplier());
        assertEquals("GH-Stub", general.getProviderName());
        // A blank order number answers the FAILURE code.
        assertEquals(ReservationResultEnum.FAILURE.getCode(), booking().getGeneralOrder(" ").getBusinessResultCode());

        RiskifiedResp risk = booking().collectRiskData(orderNo, bizNo, 1).getBusinessObject();
        // The quantity is the passenger count, 2, and the first name is the adult's.
        assertEquals(2, risk.getQuantity());
        assertEquals("ANN", risk.getFirstName());
        assertEquals("qry@example.com", risk.getEmail());
        // An empty product number gives no risk data.
        assertNull(booking().collectRiskData(orderNo, "", 1).getBusinessObject());

        // submittedOrder used the trace id "h9-trace-QRY"; the second trace id matches no order,
        // so only one order number comes back.
        assertEquals(List.of(orderNo), booking().selectOrderNoByTraceIds(list("h9-trace-QRY", "h9-trace-NONE")).getBusinessObject());

        SecondBaggageResp baggage = booking().isSupportSecondBaggage(orderNo).getBusinessObject();
        assertEquals("one way", baggage.getTripType());
        // The trip type comes from the fixture's flight, "one way".
        assertTrue(baggage.isOutboundFlight());

        // A closed order approved by the risk check, as after-sale leaves it.
        jdbc.update("update t_order_general set order_status = 12, close_time = ? where order_no = ?", LocalDate.now().minusDays(1).atTime(12, 0), orderNo);
        // Status 12, a close time of noon yesterday and an approved row keyed by the product
        // number; the call with today's date then lists that product.
        jdbc.update("insert into riskified_result (order_no, status) values (?, 'approved')", bizNo);
        assertTrue(((List<String>) booking().selectRefundOrderRiskified(LocalDate.now().toString()).getBusinessObject()).contains(bizNo));
    }

    @Test
    void anOfferBelowTheProfitFloorRaisesThePricesEvenlyAndAProfitableOneIsLeft() {
        String orderNo = submittedOrder("PRF");
        OfferInfo offerInfo = new OfferInfo();
        offerInfo.setSolutionId("S1");
        offerInfo.setOfferId("O1");
        // Gross prices of 150+10 and 140+5 leave the order as it is, and the call answers no
        // success.
        assertFalse(booking().calculateExpectProfit(orderNo, offer("150", "140"), offerInfo).isSuccess());

        ReservationResult<OrderProfitChange> result = booking().calculateExpectProfit(orderNo, offer("50", "40"), offerInfo);
        assertTrue(result.isSuccess());
        OrderProfitChange change = result.getBusinessObject();
        assertEquals("EUR", change.getMarkupPriceChangeCurrency());
        // 50+10 and 40+5 fall below the floor, so the change is positive.
        assertTrue(change.getMarkupPriceChange().signum() > 0);
        // 50+10 and 40+5 of the offer, raised by the change.
        assertEquals(0, new BigDecimal("105").add(change.getMarkupPriceChange())
                .compareTo(jdbc.queryForObject("select order_price from t_order_biz_air where order_no = ?", BigDecimal.class, orderNo)));
        // Each ticket price row holds the same per-person change, so the raise is spread evenly
        // over both passengers.
        assertEquals(List.of(change.getMarkupPriceChangePerson(), change.getMarkupPriceChangePerson()),
                jdbc.queryForList("select markup_price_change from t_order_ticket_price where order_no = ?", BigDecimal.class, orderNo)
                        .stream().map(v -> v.setScale(2)).toList());
    }

    /** The verified offer: adult and child gross prices (taxes 10 and 5), markups of 1 USD a passenger. */
    private static OfferResult offer(String adult, String child) {
        Offer offer = new Offer();
        offer.setOfferId("O1");
        offer.setPrices(list(price("ADT", adult, "10"), price("CHD", child, "5")));
        Solution solution = new Solution();
        solution.setSolutionId("S1");
        solution.setOffers(list(offer));
        SolutionResponse verified = new SolutionResponse();
        verified.setSolutions(list(solution));
        VerifyRequestModel model = new VerifyRequestModel();
        model.setVerifyResponse(verified);
        OfferResult result = new OfferResult();
        result.setVerifyRequestModel(model);
        result.setSplit(false);
        // The offer detail comes from submitReq("PRF"), so its session id is built from "PRF", not
        // from the order number.
        result.setOfferDetail(submitReq("PRF").getOfferDetail());
        // The META and PAYMENT policies each add 1 USD for every passenger, while the order is in
        // EUR.
        result.setOfferPriceMap(new HashMap<>(Map.of(PolicyType.META, list(policy("ADT"), policy("CHD")), PolicyType.PAYMENT, list(policy("ADT"), policy("CHD")))));
        return result;
    }

    private static Price price(String type, String gross, String tax) {
        Price price = new Price();
        price.setPassengerType(type);
        price.setGrossPrice(new BigDecimal(gross));
        price.setGrossTax(new BigDecimal(tax));
        return price;
    }

    private static OfferPricePolicyDetail policy(String type) {
        OfferPricePolicyDetail policy = new OfferPricePolicyDetail();
        policy.setPassengerType(type);
        policy.setAddPrice(BigDecimal.ONE);
        policy.setCurrency("USD");
        return policy;
    }
}
