// Stand-in for the flight supplier aggregator's order service: answers for the supplier orders sent to it for ticketing.
package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.justgo.JustGoTicketNumberInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.BeanUtils;
import stubs.program.ReservationProgram;

@DubboService(version = "1.0.0")
public class FlightOrderServiceStub implements FlightOrderService {

    /** Order status as getOrder reports it. */
    static final int BOOKED = 0;
    static final int REFUND_REQUESTED = 1;

    /** Supplier orders sent for ticketing, by their supplier order number, shared with the ticket and refund stand-ins. */
    static final Map<String, KeptOrder> ORDERS = new ConcurrentHashMap<>();
    static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    static class KeptOrder {
        final TicketRequest request;
        final String pnr = code("P");
        volatile int status = BOOKED;
        final Map<String, RefundOrderRequest> refunds = new ConcurrentHashMap<>();
        /** This supplier order's segments and the order's passengers, each with a ticket a segment; read once, when first asked. */
        private List<ProSegment> segments;
        private List<Passenger> passengers;

        KeptOrder(TicketRequest request) {
            this.request = request;
        }

        synchronized List<ProSegment> segments() {
            read();
            return segments;
        }

        synchronized List<Passenger> passengers() {
            read();
            return passengers;
        }

        /** The program names the supplier orders of order X "XFT01SP01", "XFT01SP02", ... */
        private void read() {
            if (passengers != null) {
                return;
            }
            String orderNo = request.getPlatformOrderNo().replaceAll("FT\\d+SP\\d+$", "");
            List<ProSegment> ownSegments = new ArrayList<>();
            for (Map<String, Object> row : program("getFlightSegmentInfo", orderNo)) {
                if (request.getPlatformOrderNo().equals(row.get("bizSupplierNo"))) {
                    ProSegment segment = new ProSegment();
                    segment.setFlightNumber((String) row.get("flightNo"));
                    segment.setDepAirport((String) row.get("depAirportCode"));
                    segment.setArrAirport((String) row.get("arrAirportCode"));
                    ownSegments.add(segment);
                }
            }
            String airlinePnr = code("A");
            List<Passenger> ticketed = new ArrayList<>();
            for (Map<String, Object> row : program("getFlightPassengerInfo", orderNo)) {
                Passenger passenger = new Passenger();
                passenger.setName(row.get("lastName") + "/" + row.get("firstName"));
                passenger.setCardNum((String) row.get("cardNo"));
                passenger.setBirthday(String.valueOf(row.get("birthday")).replace("-", ""));
                List<JustGoTicketNumberInfo> infos = new ArrayList<>();
                for (ProSegment segment : ownSegments) {
                    JustGoTicketNumberInfo info = new JustGoTicketNumberInfo();
                    info.setDepAirport(segment.getDepAirport());
                    info.setArrAirport(segment.getArrAirport());
                    info.setPnr(pnr);
                    info.setAirlineCode(airlinePnr);
                    info.setTicketNumber(String.format("999-%010d", SEQ.incrementAndGet()));
                    infos.add(info);
                }
                passenger.setTicketNumberInfos(infos);
                ticketed.add(passenger);
            }
            segments = ownSegments;
            passengers = ticketed;
        }
    }

    static String code(String prefix) {
        return prefix + Long.toString(SEQ.incrementAndGet(), 36).toUpperCase();
    }

    /** Rows of the order as the program's FlightCommonService answers them: the program books through its own mock, so the supplier never got them. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> program(String method, String orderNo) {
        Map<String, Object> result = (Map<String, Object>) ReservationProgram.call("com.pribedor.flight.reservation.service.FlightCommonService",
                method, String.class.getName(), orderNo);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("businessObject");
        return rows == null ? new ArrayList<>() : rows;
    }

    @Override
    public ProviderResult<OrderInfoResult> getOrder(OrderInfoRequest request) {
        KeptOrder kept = ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown supplier order " + request.getOrderNo());
        }
        List<Passenger> passengers = new ArrayList<>();
        for (Passenger booked : kept.passengers()) {
            Passenger passenger = new Passenger();
            BeanUtils.copyProperties(booked, passenger);
            passengers.add(passenger);
        }
        OrderInfoResult result = new OrderInfoResult();
        result.setStatus(kept.status);
        result.setPassengers(passengers);
        return ProviderResult.success(result);
    }
}
