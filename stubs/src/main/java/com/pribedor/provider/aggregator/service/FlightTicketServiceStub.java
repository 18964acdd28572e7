// Stand-in for the flight supplier aggregator's ticketing service: issues ticket numbers for the passengers of a kept supplier order.
package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultResponse;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.gloryholiday.GHPnrinfo;
import com.pribedor.provider.aggregator.model.gloryholiday.GHTicketNoItem;
import com.pribedor.provider.aggregator.model.justgo.JustGoTicketNumberInfo;
import com.pribedor.provider.aggregator.service.FlightOrderServiceStub.KeptOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.util.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class FlightTicketServiceStub implements FlightTicketService {

    /** Ticket requests for supplier orders booked elsewhere (the program books through its own mock), by supplier order number. */
    public static final Map<String, TicketRequest> REQUESTED = new ConcurrentHashMap<>();

    @Override
    public ProviderResult<TicketResult> ticket(TicketRequest request) {
        KeptOrder kept = FlightOrderServiceStub.ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            // Not booked here: the request is taken as it is given; its tickets come back later by the ticket callbacks.
            if (!StringUtils.hasText(request.getOrderNo()) || !StringUtils.hasText(request.getPlatformOrderNo()) || !StringUtils.hasText(request.getProvideCode())) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "supplier order, platform order and provider are required");
            }
            REQUESTED.put(request.getOrderNo(), request);
            TicketResult result = new TicketResult();
            result.setOrderNo(request.getOrderNo());
            return ProviderResult.success(result);
        }
        if (kept.status != FlightOrderServiceStub.BOOKED) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "supplier order " + kept.orderNo + " is not open for ticketing");
        }
        synchronized (kept) {
            if (kept.tickets == null) {
                String airlinePnr = FlightOrderServiceStub.code("A");
                List<List<JustGoTicketNumberInfo>> tickets = new ArrayList<>();
                for (Passenger ignored : kept.request.getPassengers()) {
                    List<JustGoTicketNumberInfo> infos = new ArrayList<>();
                    for (ProSegment segment : kept.segments()) {
                        JustGoTicketNumberInfo info = new JustGoTicketNumberInfo();
                        info.setDepAirport(segment.getDepAirport());
                        info.setArrAirport(segment.getArrAirport());
                        info.setPnr(kept.pnr);
                        info.setAirlineCode(airlinePnr);
                        info.setTicketNumber(String.format("999-%010d", FlightOrderServiceStub.SEQ.incrementAndGet()));
                        infos.add(info);
                    }
                    tickets.add(infos);
                }
                kept.tickets = tickets;
            }
        }
        TicketResult result = new TicketResult();
        result.setOrderNo(kept.orderNo);
        return ProviderResult.success(result);
    }

    @Override
    public ProviderResult<TicketResultResponse> ticketResult(TicketResultRequest request) {
        KeptOrder kept = FlightOrderServiceStub.ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown supplier order " + request.getOrderNo());
        }
        List<GHTicketNoItem> items = new ArrayList<>();
        List<List<JustGoTicketNumberInfo>> tickets = kept.tickets;
        if (tickets != null) {
            List<ProSegment> segments = kept.segments();
            List<Passenger> passengers = kept.request.getPassengers();
            for (int s = 0; s < segments.size(); s++) {
                List<GHPnrinfo> pnrinfo = new ArrayList<>();
                for (int p = 0; p < passengers.size(); p++) {
                    JustGoTicketNumberInfo ticket = tickets.get(p).get(s);
                    GHPnrinfo info = new GHPnrinfo();
                    info.setPsrName(passengers.get(p).getName());
                    info.setIdNo(passengers.get(p).getCardNum());
                    info.setTktNo(ticket.getTicketNumber());
                    info.setPnrCode(ticket.getPnr());
                    info.setAirlinePnr(ticket.getAirlineCode());
                    pnrinfo.add(info);
                }
                GHTicketNoItem item = new GHTicketNoItem();
                item.setFlightNumber(segments.get(s).getFlightNumber());
                item.setPnrinfo(pnrinfo);
                items.add(item);
            }
        }
        TicketResultResponse response = new TicketResultResponse();
        response.setTicketNoItems(items);
        return ProviderResult.success(response);
    }
}
