package com.pribedor.ancillary.service;

import com.pribedor.ancillary.model.AncillaryResult;
import com.pribedor.ancillary.model.dto.MarkUpReqInfo;
import com.pribedor.ancillary.model.resp.MarkUpResp;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the ancillary markup service: adds DEFAULT_PERCENT to the price, rounded half-up to two decimals.
// No price: failure, no business object.
@DubboService(version = "1.0.0")
public class MarkUpServiceStub implements MarkUpService {

    public static final BigDecimal DEFAULT_PERCENT = new BigDecimal("5");

    @Override
    public AncillaryResult<MarkUpResp> search(MarkUpReqInfo markUpReqInfo) {
        if (markUpReqInfo == null || markUpReqInfo.getPrice() == null) {
            return AncillaryResult.of(false, null);
        }
        MarkUpResp resp = new MarkUpResp();
        resp.setFinalPrice(markUpReqInfo.getPrice()
                .multiply(BigDecimal.ONE.add(DEFAULT_PERCENT.movePointLeft(2)))
                .setScale(2, RoundingMode.HALF_UP));
        return AncillaryResult.of(true, resp);
    }
}
