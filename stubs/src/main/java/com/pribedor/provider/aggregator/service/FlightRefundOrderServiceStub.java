// Stand-in for the flight supplier aggregator's refund service: takes refund requests against the supplier orders sent for ticketing.
package com.pribedor.provider.aggregator.service;

import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundPassenger;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.service.FlightOrderServiceStub.KeptOrder;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@DubboService(version = "1.0.0")
public class FlightRefundOrderServiceStub implements FlightRefundOrderService {

    @Override
    public ProviderResult<RefundOrderResult> refundOrder(RefundOrderRequest request) {
        KeptOrder kept = FlightOrderServiceStub.ORDERS.get(String.valueOf(request.getOrderNo()));
        if (kept == null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "unknown supplier order " + request.getOrderNo());
        }
        if (!StringUtils.hasText(request.getRefundSerialNo()) || CollectionUtils.isEmpty(request.getRefundPassenger())) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "refund serial number and passengers are required");
        }
        Set<String> names = kept.passengers().stream().map(Passenger::getName).collect(Collectors.toSet());
        for (RefundPassenger passenger : request.getRefundPassenger()) {
            if (!names.contains(passenger.getName())) {
                return ProviderResult.failure(ProviderResultEnum.FAILURE, "passenger " + passenger.getName() + " is not on order " + request.getOrderNo());
            }
        }
        if (kept.refunds.putIfAbsent(request.getRefundSerialNo(), request) != null) {
            return ProviderResult.failure(ProviderResultEnum.FAILURE, "refund " + request.getRefundSerialNo() + " was already submitted");
        }
        kept.status = FlightOrderServiceStub.REFUND_REQUESTED;
        RefundOrderResult result = new RefundOrderResult();
        result.setOrderNo(request.getOrderNo());
        result.setRefundSerialNo(request.getRefundSerialNo());
        return ProviderResult.success(result);
    }
}
