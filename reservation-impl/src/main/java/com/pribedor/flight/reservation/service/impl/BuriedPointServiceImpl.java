/*
 * Exposes over Dubbo, as version 1.0.0, one offer trace log call and four calls that record or
 * query fake Skyscanner reports. Every method follows the same path: it logs the request as JSON,
 * hands a callback to the inherited serviceTemplate's executeWithoutTransaction, and turns the
 * CallbackResult into a ReservationResult. Each callback's check step succeeds unconditionally, so
 * no input is rejected here, and bad input shows up only as an exception inside the action. Every
 * exception caught there is logged to the inherited logger and becomes the FAILURE code, and only
 * that code reaches the caller.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.buriedpoint.IBuriedPointService;
import com.pribedor.flight.reservation.domain.meta.FakeSkyscannerPreReportService;
import com.pribedor.flight.reservation.domain.meta.FakeSkyscannerReportService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerPreReportReq;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerReportReq;
import com.pribedor.flight.reservation.model.req.meta.FindFakeSkyscannerPreReportOrderReq;
import com.pribedor.flight.reservation.model.req.meta.FindSkyscannerClickInfoReq;
import com.pribedor.flight.reservation.model.resp.meta.FakeSkyscannerPreReportOrder;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;
import com.pribedor.flight.reservation.service.BuriedPointService;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.stream.Collectors;

@DubboService(version = "1.0.0")
public class BuriedPointServiceImpl extends AbstractServiceImpl implements BuriedPointService {
    /**
     * Used only for the request lines; the error lines inside the callbacks go through the logger
     * inherited from AbstractServiceImpl.
     */
    private static final Logger log = LoggerFactory.getLogger(BuriedPointServiceImpl.class);
    /**
     * Handles the offer trace log, while the two fake report services below back the other four
     * methods.
     */
    @Autowired
    private IBuriedPointService buriedPointService;
    @Autowired
    private FakeSkyscannerReportService fakeSkyscannerReportService;
    /**
     * Backs both pre-report recording and the two query methods.
     */
    @Autowired
    private FakeSkyscannerPreReportService fakeSkyscannerPreReportService;

    @Override
    public ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq) {
        // The request and product context are logged before the template runs, so they are
        // recorded even if the action fails.
        log.info("offerInformationTraceLog:{},ProductContext:{}", JSON.toJSONString(offerInformationReq),JSON.toJSONString(ProductContextHolder.getProductContext()));
        // The callback and the request are both handed to the inherited template, which produces
        // the CallbackResult tested below.
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Always passes, so a null or incomplete request is not rejected here; it reaches
                // the domain call and, if that throws, ends as FAILURE.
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

    @Override
    public ReservationResult recordFakeSkyscannerReport(FakeSkyscannerReportReq req) {
        log.info("recordFakeSkyscannerReport:{}", JSON.toJSONString(req));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The boolean is stored as an int, true giving 1 and false 0, beside the order
                    // number and the raw request JSON; the int that record returns becomes the
                    // business object.
                    int count = fakeSkyscannerReportService.record(req.getOrderNo(), req.isFake() ? 1 : 0, req.getRequestJson());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), count);
                } catch (Exception e) {
                    logger.error("recordFakeSkyscannerReport error result:", e);
                    // The exception is attached to the template result, but the caller gets only
                    // the FAILURE code.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);

        // On success the caller receives the count from record; on failure it receives only the
        // result code.
        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult recordFakeSkyscannerPreReport(FakeSkyscannerPreReportReq req) {
        log.info("recordFakeSkyscannerPreReport:{}", JSON.toJSONString(req));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Unlike recordFakeSkyscannerReport, no request JSON is passed, only the order
                    // number and the 1 or 0 flag.
                    int count = fakeSkyscannerPreReportService.record(req.getOrderNo(), req.isFake() ? 1 : 0);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), count);
                } catch (Exception e) {
                    logger.error("recordFakeSkyscannerPreReport error result:", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);

        // Same mapping as recordFakeSkyscannerReport: the count on success, the code alone on
        // failure.
        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<FakeSkyscannerPreReportOrder>> findFakeSkyscannerPreReport(FindFakeSkyscannerPreReportOrderReq req) {
        log.info("findFakeSkyscannerPreReport:{}", JSON.toJSONString(req));
        CallbackResult<List<FakeSkyscannerPreReportOrder>> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Records found for the request's start and end are copied one by one into the
                    // response type; when nothing matches, the list is empty and the call still
                    // succeeds.
                    List<FakeSkyscannerPreReportOrder> orders = fakeSkyscannerPreReportService.findByDate(req.getStart(), req.getEnd()).stream()
                            .map(preReport -> {
                                FakeSkyscannerPreReportOrder order = new FakeSkyscannerPreReportOrder();
                                // copyProperties fills the target's properties by matching name
                                // and compatible type, so a field found in only one of the two
                                // classes stays at its default.
                                BeanUtils.copyProperties(preReport, order);
                                return order;
                            }).collect(Collectors.toList());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orders);
                } catch (Exception e) {
                    logger.error("findFakeSkyscannerPreReport error result:", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);

        // A successful query returns the copied list, which may be empty; a failed one returns
        // only the result code, with no list.
        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<SkyscannerCidClickInfo>> findSkyscannerClickInfo(FindSkyscannerClickInfoReq req) {
        log.info("findSkyscannerClickInfo:{}", JSON.toJSONString(req));
        CallbackResult<List<SkyscannerCidClickInfo>> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The click info list is passed on exactly as the domain service returns it,
                    // with no copy into another type, unlike findFakeSkyscannerPreReport.
                    List<SkyscannerCidClickInfo> clickInfos = fakeSkyscannerPreReportService.findClickInfo(req.getDate());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), clickInfos);
                } catch (Exception e) {
                    logger.error("findSkyscannerClickInfo error result:", e);
                    // As in the other methods, the exception stays in the template result and only
                    // the FAILURE code is returned.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, req);

        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }
}
