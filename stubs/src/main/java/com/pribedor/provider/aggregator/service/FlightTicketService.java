package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultResponse;

// Stand-in for the provider aggregator's flight ticketing service (Dubbo).
public interface FlightTicketService {

    ProviderResult<TicketResult> ticket(TicketRequest request);

    ProviderResult<TicketResultResponse> ticketResult(TicketResultRequest request);
}
