// Stand-in for the supplier baggage ancillary API: creates baggage aux orders from the request.
package com.pribedor.provider.aggregator.service.ancillary;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.BaggageOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.BaggageRequestSegment;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage.GloryHolidayBaggageAuxOrderInfo;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;

@DubboService(version = "1.0.0")
public class BaggageServiceStub implements BaggageService {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000L);

    @Override
    public ProviderResult<BaggageOrderResult> order(BaggageRequest request) {
        List<BaggageRequestSegment> segments = request.getSegments();
        if (CollectionUtils.isEmpty(segments)
                || segments.stream().anyMatch(s -> s.getPassenger() == null || s.getPassenger().getName() == null)) {
            return ProviderResult.failure(ProviderResultEnum.ORDER_FAIL, "every baggage segment needs a named passenger");
        }
        String auxOrderNo = "BG" + SEQ.incrementAndGet();
        // One aux order per flight in the request.
        List<GloryHolidayBaggageAuxOrderInfo> auxOrderInfo = segments.stream().map(BaggageRequestSegment::getFlightNumber).distinct()
                .map(flightNumber -> {
                    GloryHolidayBaggageAuxOrderInfo info = new GloryHolidayBaggageAuxOrderInfo();
                    info.setOrder_number(auxOrderNo + "-" + flightNumber);
                    return info;
                }).collect(Collectors.toList());
        BaggageOrderResult result = new BaggageOrderResult();
        result.setAuxOrderNo(auxOrderNo);
        result.setAuxOrderInfo(auxOrderInfo);
        return ProviderResult.success(result);
    }
}
