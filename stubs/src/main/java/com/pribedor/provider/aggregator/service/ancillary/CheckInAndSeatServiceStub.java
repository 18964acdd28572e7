// Stand-in for the supplier check-in and seat ancillary API (Gordian fulfilment included): creates check-in/seat orders.
package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.CheckInAndSeatRequest;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class CheckInAndSeatServiceStub implements CheckInAndSeatService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    @Override
    public ProviderResult<OrderResult> order(CheckInAndSeatRequest request) {
        if (CollectionUtils.isEmpty(request.getPassengers())) {
            return ProviderResult.failure(ProviderResultEnum.ORDER_FAIL, "no passengers to check in or seat");
        }
        // A Gordian trip is fulfilled only once, from its queued basket.
        if (request.getTripId() != null && !GordianSeatSelectorServiceStub.fulfil(request.getTripId())) {
            return ProviderResult.failure(ProviderResultEnum.ORDER_FAIL, "trip " + request.getTripId() + " has no queued basket");
        }
        String orderNo = "CS" + SEQ.incrementAndGet();
        OrderResult result = new OrderResult();
        result.setOrderNo(orderNo);
        result.setStatus(0);
        result.setMsg("confirmed");
        result.setCurrency(request.getPassengers().get(0).getCurrency());
        return ProviderResult.success(result);
    }
}
