// Stand-in for the AirHelp flight-delay insurance API: keeps one booking per flight order and cancels it.
package com.pribedor.provider.aggregator.service.airhelp;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookResponse;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpCancellationRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpOKResponse;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@DubboService(version = "1.0.0")
public class AirHelpServiceStub implements AirHelpService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    /** Bookings by flight order number. */
    private final Map<String, KeptBooking> bookings = new ConcurrentHashMap<>();

    private static class KeptBooking {
        final String id;
        final AirHelpBookRequest request;
        volatile String state = "booked";
        volatile AirHelpCancellationRequest.CancellationPoJo cancellation;

        KeptBooking(String id, AirHelpBookRequest request) {
            this.id = id;
            this.request = request;
        }
    }

    @Override
    public ProviderResult<AirHelpBookResponse> booking(AirHelpBookRequest request) {
        AirHelpBookRequest.BookingPoJo booking = request.getBooking();
        if (booking == null || !StringUtils.hasText(booking.getOrderNo())
                || CollectionUtils.isEmpty(booking.getFlights()) || CollectionUtils.isEmpty(booking.getPassengers())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "a booking needs an order number, flights and passengers");
        }
        KeptBooking kept = new KeptBooking("AH" + SEQ.incrementAndGet(), request);
        KeptBooking held = bookings.merge(booking.getOrderNo(), kept, (old, fresh) -> "booked".equals(old.state) ? old : fresh);
        if (held != kept) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "order " + booking.getOrderNo() + " is already booked as " + held.id);
        }
        AirHelpBookResponse response = new AirHelpBookResponse();
        response.setId(kept.id);
        return ProviderResult.success(response);
    }

    @Override
    public ProviderResult<AirHelpOKResponse> cancellation(AirHelpCancellationRequest request) {
        String orderNo = request.getData().getOrderNo();
        KeptBooking kept = orderNo == null ? null : bookings.get(orderNo);
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "no booking for order " + orderNo);
        }
        synchronized (kept) {
            if (!"booked".equals(kept.state)) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "booking " + kept.id + " is already " + kept.state);
            }
            kept.state = "cancelled";
            kept.cancellation = request.getData().getCancellation();
        }
        AirHelpOKResponse response = new AirHelpOKResponse();
        response.setOrderNo(orderNo);
        return ProviderResult.success(response);
    }

    /** State of the booking kept for an order: booked, cancelled, or null when none. */
    public String state(String orderNo) {
        KeptBooking kept = bookings.get(orderNo);
        return kept == null ? null : kept.state;
    }
}
