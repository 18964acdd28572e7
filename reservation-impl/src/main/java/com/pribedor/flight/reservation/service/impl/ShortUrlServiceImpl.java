/*
 * Exposes short-link creation and lookup as a Dubbo service. Each call runs through the inherited
 * serviceTemplate, and the real work is handed to the domain IShortUrlService. Both methods take
 * the same path: they log the request as JSON, then run a callback whose check step accepts
 * everything and whose action calls the domain service. The CallbackResult is then turned into a
 * ReservationResult. Any exception from the domain call is caught inside the action, logged, and
 * turned into a failure whose result code reaches the caller while the exception does not.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 短链接口实现: hands on to the domain's IShortUrlService.
 */
@DubboService(version = "1.0.0")
public class ShortUrlServiceImpl extends AbstractServiceImpl implements ShortUrlService {

    private static final Logger log = LoggerFactory.getLogger(ShortUrlServiceImpl.class);

    @Autowired
    private IShortUrlService shortUrlService;

    @Override
    public ReservationResult<String> generateShortUrl(GenerateShortUrlRq req) {
        // The whole request is serialized with fastjson before any work starts, so each call
        // leaves its input in the log even when it later fails.
        log.info("generateShortUrl request: {}", JSON.toJSONString(req));
        CallbackResult<String> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation happens here, so null or blank fields reach the domain service as
                // they are.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    String shortUrl = shortUrlService.generateShortUrl(req.getOriginalOrder(), req.getBrand());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), shortUrl);
                } catch (Exception e) {
                    log.error("generateShortUrl error result: ", e);
                    // Catching here means the template sees a failure rather than a throw, and the
                    // caller gets only the FAILURE code through ReservationResult.error.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);

        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<String> redirect(ShortUrlRedirectRq rq) {
        log.info("redirect request: {}", JSON.toJSONString(rq));
        CallbackResult<String> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    String originalUrl = shortUrlService.redirect(rq.getShortCode(), rq.getBrand());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), originalUrl);
                } catch (Exception e) {
                    log.error("redirect error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, rq);

        // Success carries the original URL found for the code; failure carries only the result
        // code.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }
}
