// Stand-in for the flight supplier aggregator's ticketing service: takes supplier orders for ticketing and reports their ticket numbers.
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
import org.springframework.util.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class FlightTicketServiceStub implements FlightTicketService {

    @Override
    public ProviderResult<TicketResult> ticket(TicketRequest request) {
        if (!StringUtils.hasText(request.getOrderNo()) || !StringUtils.hasText(request.getPlatformOrderNo()) || !StringUtils.hasText(request.getProvideCode())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "supplier order, platform order and provider are required");
        }
        KeptOrder kept = FlightOrderServiceStub.ORDERS.computeIfAbsent(request.getOrderNo(), no -> new KeptOrder(request));
        if (kept.status != FlightOrderServiceStub.BOOKED) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "supplier order " + request.getOrderNo() + " is not open for ticketing");
        }
        TicketResult result = new TicketResult();
        result.setOrderNo(request.getOrderNo());
        return ProviderResult.success(result);
    }

    @Override
    public ProviderResult<TicketResultResponse> ticketResult(TicketResultRequest request) {
        KeptOrder kept = FlightOrderServiceStub.ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown supplier order " + request.getOrderNo());
        }
        List<GHTicketNoItem> items = new ArrayList<>();
        List<ProSegment> segments = kept.segments();
        List<Passenger> passengers = kept.passengers();
        for (int s = 0; s < segments.size(); s++) {
            List<GHPnrinfo> pnrinfo = new ArrayList<>();
            for (Passenger passenger : passengers) {
                JustGoTicketNumberInfo ticket = passenger.getTicketNumberInfos().get(s);
                GHPnrinfo info = new GHPnrinfo();
                info.setPsrName(passenger.getName());
                info.setIdNo(passenger.getCardNum());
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
        TicketResultResponse response = new TicketResultResponse();
        response.setTicketNoItems(items);
        return ProviderResult.success(response);
    }
}
