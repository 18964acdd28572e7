// Stand-in for the flight supplier aggregator's order service: books supplier orders and keeps them in memory.
package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.justgo.JustGoTicketNumberInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class FlightOrderServiceStub implements FlightOrderService {

    /** Order status as getOrder reports it. */
    static final int BOOKED = 0;
    static final int REFUND_REQUESTED = 1;

    /** Supplier orders by their supplier order number, shared with the ticket and refund stand-ins. */
    static final Map<String, KeptOrder> ORDERS = new ConcurrentHashMap<>();
    static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    static class KeptOrder {
        final OrderRequest request;
        final String orderNo;
        final String pnr;
        volatile int status = BOOKED;
        /** Per passenger (request order), one ticket per segment; null until ticketed. */
        volatile List<List<JustGoTicketNumberInfo>> tickets;
        final Map<String, RefundOrderRequest> refunds = new ConcurrentHashMap<>();

        KeptOrder(OrderRequest request, String orderNo, String pnr) {
            this.request = request;
            this.orderNo = orderNo;
            this.pnr = pnr;
        }

        List<ProSegment> segments() {
            List<ProSegment> segments = new ArrayList<>(request.getRouting().getFromSegments());
            if (request.getRouting().getRetSegments() != null) {
                segments.addAll(request.getRouting().getRetSegments());
            }
            return segments;
        }
    }

    static String code(String prefix) {
        return prefix + Long.toString(SEQ.incrementAndGet(), 36).toUpperCase();
    }

    /** The supplier's booking call: keeps the order under its own number and PNR. */
    public ProviderResult<OrderResult> order(OrderRequest request) {
        Routing routing = request.getRouting();
        if (routing == null || CollectionUtils.isEmpty(routing.getFromSegments()) || CollectionUtils.isEmpty(request.getPassengers())) {
            return ProviderResult.failure(ProviderResultEnum.ORDER_FAIL, "routing segments and passengers are required");
        }
        KeptOrder kept = new KeptOrder(request, "GH" + SEQ.incrementAndGet(), code("P"));
        ORDERS.put(kept.orderNo, kept);
        OrderResult result = new OrderResult();
        result.setOrderNo(kept.orderNo);
        result.setPnrCode(kept.pnr);
        result.setSessionId(request.getSessionId());
        result.setStatus(BOOKED);
        result.setMsg("booked");
        result.setCurrency(routing.getCurrency());
        result.setRouting(routing);
        return ProviderResult.success(result);
    }

    @Override
    public ProviderResult<OrderInfoResult> getOrder(OrderInfoRequest request) {
        KeptOrder kept = ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown supplier order " + request.getOrderNo());
        }
        List<Passenger> passengers = new ArrayList<>();
        List<Passenger> booked = kept.request.getPassengers();
        List<List<JustGoTicketNumberInfo>> tickets = kept.tickets;
        for (int i = 0; i < booked.size(); i++) {
            Passenger passenger = new Passenger();
            BeanUtils.copyProperties(booked.get(i), passenger, "ticketNumberInfos");
            passenger.setTicketNumberInfos(tickets == null ? null : tickets.get(i));
            passengers.add(passenger);
        }
        OrderInfoResult result = new OrderInfoResult();
        result.setStatus(kept.status);
        result.setPassengers(passengers);
        return ProviderResult.success(result);
    }
}
