package com.pribedor.flight.reservation.service.impl;

import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.shorturl.IShortUrlService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.shorturl.GenerateShortUrlRq;
import com.pribedor.flight.reservation.model.req.shorturl.ShortUrlRedirectRq;
import com.pribedor.flight.reservation.service.ShortUrlService;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.function.Supplier;

/**
 * 短链接口实现: hands on to the domain's IShortUrlService.
 */
@DubboService(version = "1.0.0")
public class ShortUrlServiceImpl extends AbstractServiceImpl implements ShortUrlService {

    @Autowired
    private IShortUrlService shortUrlService;

    @Override
    public ReservationResult<String> generateShortUrl(GenerateShortUrlRq req) {
        return execute(req, () -> shortUrlService.generateShortUrl(req.getOriginalOrder(), req.getBrand()));
    }

    @Override
    public ReservationResult<String> redirect(ShortUrlRedirectRq rq) {
        return execute(rq, () -> shortUrlService.redirect(rq.getShortCode(), rq.getBrand()));
    }

    private ReservationResult<String> execute(Object req, Supplier<String> action) {
        CallbackResult<String> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), action.get());
                } catch (Exception e) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }
}
