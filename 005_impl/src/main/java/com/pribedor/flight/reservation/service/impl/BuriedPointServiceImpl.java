package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.buriedpoint.IBuriedPointService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;
import com.pribedor.flight.reservation.service.BuriedPointService;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@DubboService(version = "1.0.0")
public class BuriedPointServiceImpl extends AbstractServiceImpl implements BuriedPointService {
    private static final Logger log = LoggerFactory.getLogger(BuriedPointServiceImpl.class);
    @Autowired
    private IBuriedPointService buriedPointService;

    @Override
    public ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq) {
        // The request and product context are logged before the template runs, so they are
        // recorded even if the action fails.
        log.info("offerInformationTraceLog:{},ProductContext:{}", JSON.toJSONString(offerInformationReq),JSON.toJSONString(ProductContextHolder.getProductContext()));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain result is wrapped whole as the business object, so the caller
                    // receives a ReservationResult nested inside another.
                    ReservationResult result = buriedPointService.offerInformationTraceLog(offerInformationReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), result);
                } catch (Exception e) {
                    // Any exception maps to the FAILURE code. The exception itself does not reach
                    // the caller.
                    logger.error("offerInformationTraceLog error result:", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, offerInformationReq);

        // On failure only the template's result code is returned, without the nested domain
        // result.
        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }
}
