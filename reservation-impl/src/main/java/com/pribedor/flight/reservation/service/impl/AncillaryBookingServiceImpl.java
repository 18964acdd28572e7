/*
 * Exposes ancillary order operations as a Dubbo service by delegating each call to one injected
 * domain component. These cover baggage, check-in seats, insurance, extra and value-added service
 * orders, bundles, Gordian trip handling and aggregate ancillary queries. Every public method
 * follows one pattern: log the request, then pass the service template an anonymous
 * ServiceCallback. Its executeCheck validates input, and its executeAction calls a single domain
 * method and turns exceptions into result codes. The returned CallbackResult is then converted
 * into a ReservationResult. The class keeps no mutable state of its own; calls share only the
 * injected collaborators and two loggers.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.airytrip.util.GsonUtils;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryBundleDomain;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomain;
import com.pribedor.flight.reservation.domain.ancillary.BaggageDomain;
import com.pribedor.flight.reservation.domain.ancillary.CheckinSeatDomain;
import com.pribedor.flight.reservation.domain.ancillary.CheckinSeatDomainRepository;
import com.pribedor.flight.reservation.domain.ancillary.ExtraDomain;
import com.pribedor.flight.reservation.domain.ancillary.GordianService;
import com.pribedor.flight.reservation.domain.ancillary.InsuranceDomain;
import com.pribedor.flight.reservation.domain.ancillary.ServiceDomain;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.AncillaryBundleOrderReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderRealTimeReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.BaggageOrderReq;
import com.pribedor.flight.reservation.model.req.CheckAncillaryBundleOrderAgainActionReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderResetReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderResetReq;
import com.pribedor.flight.reservation.model.req.GordianOrderFulfillReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderResetReq;
import com.pribedor.flight.reservation.model.req.ServiceOrderReq;
import com.pribedor.flight.reservation.model.req.SwitchMerchantOrderStatusReq;
import com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderPayInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderRealTimeInfo;
import com.pribedor.flight.reservation.model.resp.BaggageOrder;
import com.pribedor.flight.reservation.model.resp.CheckinSeatOrder;
import com.pribedor.flight.reservation.model.resp.ExtraOrderRS;
import com.pribedor.flight.reservation.model.resp.InsuranceOrder;
import com.pribedor.flight.reservation.model.resp.ServiceOrder;
import com.pribedor.flight.reservation.service.AncillaryBookingService;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Dubbo provider under version 1.0.0, so consumers must reference that same
 * version. The serviceTemplate field comes from AbstractServiceImpl, and every method here calls
 * its executeWithoutTransaction variant.
 */
@DubboService(version = "1.0.0")
public class AncillaryBookingServiceImpl extends AbstractServiceImpl implements AncillaryBookingService {

    /**
     * Static logger used only by getAncillaryBundleOrder and switchMerchantOrderStatus. It is
     * created from the same class as logger below, so both share one logger name and one level
     * setting.
     */
    private static final Logger log = LoggerFactory.getLogger(AncillaryBookingServiceImpl.class);
    /**
     * Per-instance logger used by every other method. Because its name matches log, changing the
     * configured level for this class affects both fields.
     */
    private final Logger logger = LoggerFactory.getLogger(AncillaryBookingServiceImpl.class);
    /**
     * Backs the aggregate calls: getAncillaryOrder, getAncillaryOrderPayInfo,
     * realTimeAncillaryOrder and the merchant check-in status switch.
     */
    @Autowired
    private AncillaryDomain ancillaryDomain;
    /**
     * Serves the baggage create, reset, package-baggage reset, cancel and lookup calls.
     */
    @Autowired
    private BaggageDomain baggageDomain;
    /**
     * Serves check-in seat create, reset, cancel and lookup. Seat updates built from Gordian trip
     * data go through checkinSeatDomainRepository instead.
     */
    @Autowired
    private CheckinSeatDomain checkinSeatDomain;
    /**
     * Serves insurance create, reset, cancel and lookup, and also the koalaClaimContract and
     * tripAddCancelOrder calls.
     */
    @Autowired
    private InsuranceDomain insuranceDomain;
    /**
     * Serves value-added service orders through create, cancel and lookup; this class exposes no
     * reset call for them.
     */
    @Autowired
    private ServiceDomain serviceDomain;
    /**
     * Serves bundle create, reset, cancel and lookup. Its allowAgainAction result also decides the
     * outcome of checkAncillaryBundleOrderAgainAction.
     */
    @Autowired
    private AncillaryBundleDomain ancillaryBundleDomain;
    /**
     * Serves extra orders with the same create, reset, cancel and lookup shape as insurance.
     */
    @Autowired
    private ExtraDomain extraDomain;
    /**
     * Used by gordianFulfill for the basket check and by updateGordianSeat to fetch trip details.
     */
    @Autowired
    private GordianService gordianService;

    /**
     * Written to directly by updateGordianSeat, which passes it the Gordian trip response rather
     * than going through checkinSeatDomain.
     */
    @Autowired
    private CheckinSeatDomainRepository checkinSeatDomainRepository;

    /**
     * 创建行李订单
     *
     * @param baggageOrderReq
     * @return String
     */
    @Override
    public ReservationResult<String> createBaggageOrder(BaggageOrderReq baggageOrderReq) {
        // The request is serialised with fastjson before any validation, so a request that later
        // fails the check step is still recorded in full.
        logger.info("createBaggageOrder request: {}", JSON.toJSONString(baggageOrderReq));
        // The anonymous callback captures baggageOrderReq and splits the work into a validation
        // step and an action step. The CallbackResult that comes back carries either the new
        // baggage order number or a result code.
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Both conditions must hold. isBlank rejects null, empty and whitespace-only
                // values, so an orderNo of "  " fails. The baggage list also needs at least one
                // entry. Because && short-circuits, a blank orderNo fails without the list being
                // read. Once orderNo passes, the list must be non-null, since size() is called on
                // it directly.
                if (!StringUtils.isBlank(baggageOrderReq.getOrderNo()) &&
                    baggageOrderReq.getBaggageList().size() != 0) {
                    return CallbackResult.success();
                }
                // Every failed validation reports the same generic FAILURE code, so a caller
                // cannot tell a missing order number from an empty baggage list.
                return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain creates the baggage order and returns its number. That number
                    // becomes the business object and then the String payload of the response.
                    String baggageOrderNo = baggageDomain.createBaggageOrder(baggageOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), baggageOrderNo);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    // The parent order number from the request is logged with the exception, so a
                    // refused change can be traced back to its booking.
                    logger.error("createBaggageOrder ReservationException error result: orderNo:{} ",
                                 baggageOrderReq.getOrderNo(), e);
                    // A ReservationException from the domain maps to
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE rather than FAILURE. This clause sits before
                    // the catch of Exception so that the more specific code is chosen.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createBaggageOrder error result: ", e);
                    // Any other exception, checked or unchecked, is reported as FAILURE with the
                    // exception attached to the callback result.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, baggageOrderReq);
        // The cast matches the String order number stored as business object on success. On
        // failure only the result code is copied into the ReservationResult; the attached
        // exception is not part of the return value.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()):
            ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<String> resetBaggageOrder(String orderNo) {
        // Resets the baggage order linked to orderNo. fastjson writes a String argument as a JSON
        // string literal, so the log shows it inside double quotes.
        logger.info("resetBaggageOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation happens in this step: a null or blank orderNo reaches the domain
                // unchanged, and the domain decides how to treat it.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's String result is passed back unchanged as the response payload.
                    String resetBaggageOrder = baggageDomain.resetBaggageOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetBaggageOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetBaggageOrder ReservationException error result: orderNo:{} ", orderNo, e);
                    // As with creation, a ReservationException yields
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE, letting callers tell a refused reset from a
                    // general failure.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetBaggageOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // Success wraps the String from the domain; failure carries one of the two codes chosen in
        // the catch blocks.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()):
            ReservationResult.error(result.getResultCode());
    }

    /**
     * 重置打包行李订单
     *
     * @param orderNo
     * @return String
     */
    @Override
    public ReservationResult<String> resetPackageBaggageOrder(String orderNo) {
        // Mirrors resetBaggageOrder step for step; only the domain entry point,
        // resetPackageBaggageOrder, and the log labels differ.
        logger.info("resetPackageBaggageOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes, so any validation of orderNo is left to baggageDomain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The package-baggage reset returns a String that becomes the payload.
                    String resetBaggageOrder = baggageDomain.resetPackageBaggageOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetBaggageOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetPackageBaggageOrder ReservationException error result: orderNo:{} ", orderNo, e);
                    // A ReservationException again selects ORDER_HAD_PAID_NOT_ALLOW_CHANGE, the
                    // same mapping as the plain baggage reset.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetPackageBaggageOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // A successful call returns the domain's String; a failed one forwards the code set in the
        // matching catch block.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消行李订单
     *
     * @param baggageOrderNo
     * @return int
     */
    @Override
    public ReservationResult cancelBaggageOrder(String baggageOrderNo) {
        // Returns a raw ReservationResult whose payload is the int produced by the domain's cancel
        // call.
        logger.info("cancelBaggageOrder request: {}", JSON.toJSONString(baggageOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A null, empty or whitespace-only baggage order number is rejected with FAILURE
                // in the check step.
                if (StringUtils.isBlank(baggageOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The int from the domain is autoboxed to Integer as the business object.
                    // There is no separate ReservationException branch here, so every exception
                    // caught below maps to FAILURE.
                    int baggageOrder = baggageDomain.cancelBaggageOrder(baggageOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), baggageOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelBaggageOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, baggageOrderNo);
        // The raw success call passes the business object through without a cast, so callers
        // receive the Integer typed as Object.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()):
            ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取行李订单
     *
     * @param orderNo
     * @return List < BaggageOrder >
     */
    @Override
    public ReservationResult<List<BaggageOrder>> getBaggageOrder(String orderNo) {
        // Looks up the baggage orders belonging to orderNo.
        logger.info("getBaggageOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank order number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(orderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's list is stored as-is. Whether an order without baggage gives an
                    // empty list or something else depends on baggageDomain.
                    List<BaggageOrder> baggageOrderList = baggageDomain.getBaggageOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), baggageOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getBaggageOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The unchecked cast back to List<BaggageOrder> matches the exact list the action stored.
        return result.isSuccess() ? ReservationResult.success((List<BaggageOrder>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 创建选座订单
     *
     * @param checkinSeatOrderReq
     */
    @Override
    public ReservationResult<String> createCheckinSeatOrder(CheckinSeatOrderReq checkinSeatOrderReq) {
        // Logs the full seat request before it is validated.
        logger.info("createCheckinSeatOrder request: {}", JSON.toJSONString(checkinSeatOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Same rule as baggage creation: a non-blank orderNo and at least one seat entry.
                // For example, orderNo "A1" with an empty checkinSeatList fails with FAILURE,
                // while a null orderNo fails before the list is read.
                if (!StringUtils.isBlank(checkinSeatOrderReq.getOrderNo()) &&
                    checkinSeatOrderReq.getCheckinSeatList().size() != 0) {
                    return CallbackResult.success();
                }
                return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain returns the new seat order number, which is forwarded as the
                    // String payload.
                    String checkinSeatOrderNo = checkinSeatDomain.createCheckinSeatOrder(checkinSeatOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), checkinSeatOrderNo);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("createCheckinSeatOrder ReservationException error result: orderNo:{} ",
                                 checkinSeatOrderReq.getOrderNo(), e);
                    // A domain ReservationException becomes ORDER_HAD_PAID_NOT_ALLOW_CHANGE; other
                    // exceptions fall through to FAILURE.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createCheckinSeatOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, checkinSeatOrderReq);
        // The String cast matches the seat order number stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 重置选座订单
     *
     * @param checkinSeatOrderResetReq
     */
    @Override
    public ReservationResult<String> resetCheckinSeatOrder(CheckinSeatOrderResetReq checkinSeatOrderResetReq) {
        // The whole reset request is logged, not just its order number.
        logger.info("resetCheckinSeatOrder request: {}", JSON.toJSONString(checkinSeatOrderResetReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check step accepts any request, including one whose orderNo is blank.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The full reset request is handed to the domain, not just an order number,
                    // and the String it returns becomes the payload.
                    String resetCheckinSeatOrder = checkinSeatDomain.resetCheckinSeatOrder(checkinSeatOrderResetReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetCheckinSeatOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetCheckinSeatOrder ReservationException error result: orderNo:{} ",
                                 checkinSeatOrderResetReq.getOrderNo(), e);
                    // A refused reset is reported with ORDER_HAD_PAID_NOT_ALLOW_CHANGE, matching
                    // the other reset calls.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetCheckinSeatOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, checkinSeatOrderResetReq);
        // The String cast mirrors the payload stored in the action.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消选座订单
     *
     * @param checkinSeatOrderNo
     */
    @Override
    public ReservationResult cancelCheckinSeatOrder(String checkinSeatOrderNo) {
        // Cancels the seat order identified by checkinSeatOrderNo and returns the domain's int as
        // an untyped payload.
        logger.info("cancelCheckinSeatOrder request: {}", JSON.toJSONString(checkinSeatOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Blank seat order numbers are reported as FAILURE by the check step.
                if (StringUtils.isBlank(checkinSeatOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The int result is boxed into the business object. No ReservationException
                    // branch exists here, so every exception caught below becomes FAILURE.
                    int checkinSeatOrder = checkinSeatDomain.cancelCheckinSeatOrder(checkinSeatOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), checkinSeatOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelCheckinSeatOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, checkinSeatOrderNo);
        // The business object is returned without a cast, so callers see the Integer as Object.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取选座订单
     *
     * @param checkinSeatOrderNo
     */
    @Override
    public ReservationResult<List<CheckinSeatOrder>> getCheckinSeatOrder(String checkinSeatOrderNo) {
        // Fetches the seat orders for the given number.
        logger.info("getCheckinSeatOrder request: {}", JSON.toJSONString(checkinSeatOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(checkinSeatOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Holds the seat orders the domain returns for this number; the same list is
                    // cast back in the return statement.
                    List<CheckinSeatOrder> baggageOrderList =
                        checkinSeatDomain.getCheckinSeatOrder(checkinSeatOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), baggageOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getCheckinSeatOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, checkinSeatDomain);
        // The unchecked cast to List<CheckinSeatOrder> matches the list stored by the action.
        return result.isSuccess() ? ReservationResult.success((List<CheckinSeatOrder>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * Gordian订单履约
     *
     * @param gordianOrderFulfillReq
     */
    @Override
    public ReservationResult gordianFulfill(GordianOrderFulfillReq gordianOrderFulfillReq) {

        // Logs the whole fulfilment request, including order number and trip id.
        logger.info("gordianFulfill request: {}", JSON.toJSONString(gordianOrderFulfillReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation here: orderNo and tripId may be null or blank when they reach the
                // Gordian service.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                     // Fulfilment here consists of the Gordian basket check, keyed by the order
                     // number and the trip id. The call's result, if it has one, is not read, so
                     // success means only that no exception was thrown.
                     gordianService.gordianCheckBasket(gordianOrderFulfillReq.getOrderNo(),
                                                                 gordianOrderFulfillReq.getTripId());

                    // CallbackResult.success() is built without a business object, so the response
                    // payload is not a value returned by Gordian.
                    return CallbackResult.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("gordianFulfill error result: ", e);
                    // Any exception from the Gordian call is reported as FAILURE; this method has
                    // no ReservationException branch.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, gordianOrderFulfillReq);
        // The business object is passed through uncast, matching the raw ReservationResult return
        // type.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 根据Gordian行程详情更新座位
     *
     * @param supplierOrder
     * @param tripId
     */
    @Override
    public ReservationResult updateGordianSeat(String supplierOrder, String tripId) {

        // The second placeholder in this log line prints tripId.
        logger.info("updateGordianSeat supplierOrder : {}, supplierID : {} ", supplierOrder , tripId );
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Neither argument is validated before the Gordian call.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Trip details are fetched first because the repository update below takes
                    // this response as input. If the fetch throws, the catch block returns FAILURE
                    // and no update is attempted.
                    GordianGetTripResponse gordianGetTripResponse = gordianService.gordianGetTripDetails(tripId);

                    // The repository stores seat data for supplierOrder from the trip response and
                    // reports through its boolean whether the update took effect.
                    boolean isSuccess = checkinSeatDomainRepository.updateGordianSeat(supplierOrder, gordianGetTripResponse);
                    if (isSuccess) {
                        return CallbackResult.success();
                    } else {
                        // A false result becomes a failure carrying a new RuntimeException with
                        // the message "Update failed", so a rejected update and a thrown error
                        // both surface to the caller as FAILURE.
                        return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), new RuntimeException("Update failed"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("gordianFulfill error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, tripId);
        // On success the payload is the empty business object from CallbackResult.success().
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    /**
     * 创建保险订单
     *
     * @param insuranceOrderReq
     */
    @Override
    public ReservationResult<String> createInsuranceOrder(InsuranceOrderReq insuranceOrderReq) {
        // Logs the insurance request before validation.
        logger.info("createInsuranceOrder request: {}", JSON.toJSONString(insuranceOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Requires a non-blank orderNo and a non-empty insurance list. Once orderNo
                // passes, the list must be non-null, since size() is read on it directly.
                if (!StringUtils.isBlank(insuranceOrderReq.getOrderNo()) &&
                    insuranceOrderReq.getInsuranceList().size() != 0) {
                    return CallbackResult.success();
                }
                return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain returns the new insurance order number as the String payload.
                    String insuranceOrderNo = insuranceDomain.createInsuranceOrder(insuranceOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), insuranceOrderNo);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("createInsuranceOrder ReservationException error result: orderNo:{} ",
                                 insuranceOrderReq.getOrderNo(), e);
                    // A ReservationException from the domain selects
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE, logged with the parent order number.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createInsuranceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, insuranceOrderReq);
        // The String cast matches the insurance order number stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 保险订单重置
     *
     * @param insuranceOrderResetReq
     */
    @Override
    public ReservationResult<String> resetInsuranceOrder(InsuranceOrderResetReq insuranceOrderResetReq) {
        // Logs the full insurance reset request.
        logger.info("resetInsuranceOrder request: {}", JSON.toJSONString(insuranceOrderResetReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check never fails, so validation of the reset request rests entirely with
                // insuranceDomain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's String result becomes the payload.
                    String resetInsuranceOrder = insuranceDomain.resetInsuranceOrder(insuranceOrderResetReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetInsuranceOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetInsuranceOrder ReservationException error result: orderNo:{} ",
                                 insuranceOrderResetReq.getOrderNo(), e);
                    // A refused reset maps to ORDER_HAD_PAID_NOT_ALLOW_CHANGE, as in the other
                    // reset calls.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetInsuranceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, insuranceOrderResetReq);
        // Success returns the String payload; failure carries the code set by the catch blocks.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消保险订单
     *
     * @param insuranceOrderNo
     */
    @Override
    public ReservationResult cancelInsuranceOrder(String insuranceOrderNo) {
        // Cancels the insurance order and returns the domain's int as the payload.
        logger.info("cancelInsuranceOrder request: {}", JSON.toJSONString(insuranceOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank insurance order number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(insuranceOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The int is boxed into the business object. With no ReservationException
                    // branch, every exception caught here is reported as FAILURE.
                    int insuranceOrder = insuranceDomain.cancelInsuranceOrder(insuranceOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), insuranceOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelInsuranceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, insuranceOrderNo);
        // The Integer payload is passed through uncast.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取保险订单
     *
     * @param insuranceOrderNo
     */
    @Override
    public ReservationResult<List<InsuranceOrder>> getInsuranceOrder(String insuranceOrderNo) {
        // Fetches the insurance orders for the given number.
        logger.info("getInsuranceOrder request: {}", JSON.toJSONString(insuranceOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(insuranceOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's list is stored unchanged and is cast back to
                    // List<InsuranceOrder> below.
                    List<InsuranceOrder> insuranceOrderList = insuranceDomain.getInsuranceOrder(insuranceOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), insuranceOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getInsuranceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, insuranceOrderNo);
        // The unchecked cast relies on the action storing exactly the domain's
        // List<InsuranceOrder>.
        return result.isSuccess() ? ReservationResult.success((List<InsuranceOrder>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 创建超票订单
     *
     * @param extraOrderReq
     */
    @Override
    public ReservationResult<String> createExtraOrder(ExtraOrderReq extraOrderReq) {
        // Logs the extra-order request before validation.
        logger.info("createExtraOrder request: {}", JSON.toJSONString(extraOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Same guard on one line. With orderNo "A1" and one extra the check passes; with
                // zero extras it returns FAILURE, and with a blank orderNo the list is never read.
                if (!StringUtils.isBlank(extraOrderReq.getOrderNo()) && extraOrderReq.getExtraList().size() != 0) {
                    return CallbackResult.success();
                }
                return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain returns the new extra order number as the String payload.
                    String extraOrderNo = extraDomain.createExtraOrder(extraOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), extraOrderNo);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("createExtraOrder ReservationException error result: orderNo:{} ",
                                 extraOrderReq.getOrderNo(), e);
                    // A ReservationException maps to ORDER_HAD_PAID_NOT_ALLOW_CHANGE; other
                    // exceptions map to FAILURE.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createExtraOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, extraOrderReq);
        // The String cast matches the order number stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 超票订单重置
     *
     * @param extraOrderResetReq
     */
    @Override
    public ReservationResult<String> resetExtraOrder(ExtraOrderResetReq extraOrderResetReq) {
        // Logs the full extra reset request.
        logger.info("resetExtraOrder request: {}", JSON.toJSONString(extraOrderResetReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes; extraDomain receives the request unvalidated.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The String returned by the domain is forwarded as the payload.
                    String resetExtraOrder = extraDomain.resetExtraOrder(extraOrderResetReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetExtraOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetExtraOrder ReservationException error result: orderNo:{} ",
                                 extraOrderResetReq.getOrderNo(), e);
                    // A refused reset yields ORDER_HAD_PAID_NOT_ALLOW_CHANGE.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetExtraOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, extraOrderResetReq);
        // The String cast matches the payload stored by the action.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消超票订单
     *
     * @param extraOrderNo
     */
    @Override
    public ReservationResult cancelExtraOrder(String extraOrderNo) {
        // Cancels the extra order and returns the domain's int as the payload.
        logger.info("cancelExtraOrder request: {}", JSON.toJSONString(extraOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Blank extra order numbers are reported as FAILURE by the check step.
                if (StringUtils.isBlank(extraOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The int is boxed into the business object. Every exception, with no
                    // ReservationException branch, yields FAILURE.
                    int extraOrder = extraDomain.cancelExtraOrder(extraOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), extraOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelExtraOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, extraOrderNo);
        // The Integer payload is returned uncast.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取超票订单
     *
     * @param orderNo
     */
    @Override
    public ReservationResult<List<ExtraOrderRS>> getExtraOrder(String orderNo) {
        // Fetches the extra orders attached to orderNo.
        logger.info("getExtraOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank orderNo is reported as FAILURE by the check step.
                if (StringUtils.isBlank(orderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The list holds the ExtraOrderRS items from extraDomain and is cast back to
                    // that element type below.
                    List<ExtraOrderRS> insuranceOrderList = extraDomain.getExtraOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), insuranceOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getExtraOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The unchecked cast to List<ExtraOrderRS> matches what the action stored.
        return result.isSuccess() ? ReservationResult.success((List<ExtraOrderRS>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * koala赔付
     *
     * @param orderNo
     */
    @Override
    public ReservationResult<String> koalaClaimContract(String orderNo) {
        // Runs the koala claim for orderNo through insuranceDomain.
        logger.info("koalaClaimContract request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation: orderNo may be null or blank when it reaches the domain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain returns a contract status String, which is passed back unchanged
                    // as the payload.
                    String contractStatus = insuranceDomain.koalaClaimContract(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), contractStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("koalaClaimContract error result: ", e);
                    // All exceptions, including any ReservationException, map to FAILURE here.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // Success returns the status String; failure returns only the FAILURE code.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 退保接口
     *
     * @param orderNo
     */
    @Override
    public ReservationResult<String> tripAddCancelOrder(String orderNo) {
        // Runs the tripAdd cancellation for orderNo through insuranceDomain.
        logger.info("tripAddCancelOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes, leaving orderNo unvalidated.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The order status String from the domain becomes the payload.
                    String tripAddOrderStatus = insuranceDomain.tripAddCancelOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), tripAddOrderStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("tripAddCancelOrder error result: ", e);
                    // Every exception is reported as FAILURE; there is no
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE path in this method.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The String cast matches the status stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 创建增值服务订单
     *
     * @param serviceOrderReq
     */
    @Override
    public ReservationResult<String> createServiceOrder(ServiceOrderReq serviceOrderReq) {
        // Logs the value-added service request before validation.
        logger.info("createServiceOrder request: {}", JSON.toJSONString(serviceOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Requires a non-blank orderNo and at least one service entry; a null list with a
                // non-blank orderNo reaches size() directly.
                if (!StringUtils.isBlank(serviceOrderReq.getOrderNo()) &&
                    serviceOrderReq.getServiceList().size() != 0) {
                    return CallbackResult.success();
                }
                return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Unlike the other create methods, this one has no ReservationException
                    // branch, so every domain error becomes FAILURE and
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE never comes from here.
                    String serviceOrderNo = serviceDomain.createServiceOrder(serviceOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), serviceOrderNo);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createServiceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, serviceOrderReq);
        // The String cast matches the service order number stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消增值订单
     *
     * @param orderNo
     */
    @Override
    public ReservationResult cancelServiceOrder(String orderNo) {
        // Cancels the value-added service order and returns the domain's int.
        logger.info("cancelServiceOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank order number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(orderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The int is boxed as the business object; any exception maps to FAILURE.
                    int serviceOrder = serviceDomain.cancelServiceOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), serviceOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelServiceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The Integer payload is returned uncast.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取增值订单
     *
     * @param serviceOrderNo
     */
    @Override
    public ReservationResult<List<ServiceOrder>> getServiceOrder(String serviceOrderNo) {
        // Fetches the value-added service orders for the given number.
        logger.info("getServiceOrder request: {}", JSON.toJSONString(serviceOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(serviceOrderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's list is stored unchanged and cast back to List<ServiceOrder>
                    // below.
                    List<ServiceOrder> serviceOrderList = serviceDomain.getServiceOrder(serviceOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), serviceOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getServiceOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, serviceOrderNo);
        // The unchecked cast matches the list the action stored.
        return result.isSuccess() ? ReservationResult.success((List<ServiceOrder>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 检查AncillaryBundle订单套餐查询或更换接口
     *
     * @param request
     * @return 成功返回true
     */
    @Override
    public ReservationResult<Boolean> checkAncillaryBundleOrderAgainAction(CheckAncillaryBundleOrderAgainActionReq request) {
        // The only method here that serialises its request with GsonUtils rather than fastjson.
        logger.info("checkAncillaryBundleOrderAgainAction request: {}", GsonUtils.toJson(request));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No input check; the result of allowAgainAction decides the outcome on its own.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // A false result from allowAgainAction is turned into a ReservationException
                    // with a fixed message, so the catch below maps it to
                    // ORDER_HAD_PAID_NOT_ALLOW_CHANGE. A ReservationException thrown by the domain
                    // itself takes the same path.
                    boolean ok = ancillaryBundleDomain.allowAgainAction(request);
                    if (!ok) {
                        throw new ReservationException("could not change this order's product");
                    }
                    // The order number is stored as the business object, but the response below
                    // does not read it.
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), request.getOrderNo());
                } catch (ReservationException e) {
                    // No printStackTrace here; the logger alone records the request JSON, the
                    // exception message and the stack trace.
                    logger.error(
                            "request:{} checkAncillaryBundleOrderAgainAction ReservationException error result: orderNo:{} ",
                            GsonUtils.toJson(request), e.getMessage(), e);
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    logger.error("request:{} checkAncillaryBundleOrderAgainAction error result:{} ",
                            GsonUtils.toJson(request), e.getMessage(), e);
                    // Any other exception from the domain yields FAILURE.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, request);
        // A successful call always carries Boolean true. A refusal never produces false; it
        // produces an error carrying the result code.
        return result.isSuccess() ? ReservationResult.success(true) : ReservationResult.error(result.getResultCode());
    }

    /**
     * 创建套餐
     *
     * @param ancillaryBundleOrderReq
     */
    @Override
    public ReservationResult<String> createAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) {
        // Logs the bundle request with fastjson.
        logger.info("createAncillaryBundleOrder request: {}", JSON.toJSONString(ancillaryBundleOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Unlike the other create methods, this check validates nothing, so a request with
                // a blank orderNo reaches the bundle domain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain creates the bundle order and returns its number as the String
                    // payload.
                    String ancillaryBundleOrderNo =
                        ancillaryBundleDomain.createAncillaryBundleOrder(ancillaryBundleOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), ancillaryBundleOrderNo);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("createAncillaryBundleOrder ReservationException error result: orderNo:{} ",
                                 ancillaryBundleOrderReq.getOrderNo(), e);
                    // A ReservationException maps to ORDER_HAD_PAID_NOT_ALLOW_CHANGE, logged with
                    // the request's order number.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("createAncillaryBundleOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryBundleOrderReq);
        // The String cast matches the bundle order number stored on success.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 套餐订单重置
     *
     * @param ancillaryBundleOrderReq
     */
    @Override
    public ReservationResult<String> resetAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) {
        // Resets a bundle using the same request type that creation takes.
        logger.info("resetAncillaryBundleOrder request: {}", JSON.toJSONString(ancillaryBundleOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes; validation is left to the bundle domain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The String returned by the bundle reset becomes the payload.
                    String resetCheckinSeatOrder =
                        ancillaryBundleDomain.resetAncillaryBundleOrder(ancillaryBundleOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), resetCheckinSeatOrder);
                } catch (ReservationException e) {
                    e.printStackTrace();
                    logger.error("resetAncillaryBundleOrder ReservationException error result: orderNo:{} ",
                                 ancillaryBundleOrderReq.getOrderNo(), e);
                    // A refused reset yields ORDER_HAD_PAID_NOT_ALLOW_CHANGE.
                    return CallbackResult.failure(ReservationResultEnum.ORDER_HAD_PAID_NOT_ALLOW_CHANGE.getCode(), e);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("resetAncillaryBundleOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryBundleOrderReq);
        // Success returns the String payload; failure forwards the code from the catch blocks.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 取消AncillaryBundle订单
     *
     * @param orderNo
     */
    @Override
    public ReservationResult cancelAncillaryBundleOrder(String orderNo) {
        // Cancels a bundle order and returns the int produced by the bundle domain.
        logger.info("cancelAncillaryBundleOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank order number is reported as FAILURE by the check step.
                if (StringUtils.isBlank(orderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The bundle domain's cancelServiceOrder is called here. Its int result
                    // becomes the boxed payload, and every exception maps to FAILURE.
                    int serviceOrder = ancillaryBundleDomain.cancelServiceOrder(orderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), serviceOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("cancelAncillaryBundleOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The Integer payload is returned uncast.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取AncillaryBundle订单
     *
     * @param orderNo
     */
    @Override
    public ReservationResult<List<AncillaryBundleOrder>> getAncillaryBundleOrder(String orderNo) {
        // Fetches the bundle orders attached to orderNo.
        logger.info("getAncillaryBundleOrder request: {}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // A blank orderNo is reported as FAILURE by the check step.
                if (StringUtils.isBlank(orderNo)) {
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain's list becomes the business object after it is logged.
                    List<AncillaryBundleOrder> ancillaryBundleOrderList = ancillaryBundleDomain.getAncillaryBundleOrder(
                        orderNo);
                    // The fetched list is serialised in full through the static logger before
                    // returning, so the log grows with the number of bundle entries.
                    log.info("orderNo:{}, ancillaryBundleOrderList: {}", orderNo,
                             JSON.toJSONString(ancillaryBundleOrderList));
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), ancillaryBundleOrderList);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getAncillaryBundleOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, orderNo);
        // The unchecked cast to List<AncillaryBundleOrder> matches the stored list.
        return result.isSuccess() ? ReservationResult.success((List<AncillaryBundleOrder>) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取AncillaryOrder订单
     *
     * @param ancillaryOrderReq
     */
    @Override
    public ReservationResult<AncillaryOrder> getAncillaryOrder(AncillaryOrderReq ancillaryOrderReq) {
        // Logs the aggregate order query before delegating it.
        logger.info("getAncillaryOrder request: {}", JSON.toJSONString(ancillaryOrderReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {

                // The request is not validated; ancillaryDomain receives it as given.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain builds one AncillaryOrder for the request, which becomes the
                    // payload.
                    AncillaryOrder ancillaryOrder = ancillaryDomain.getAncillaryOrder(ancillaryOrderReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), ancillaryOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getAncillaryOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryOrderReq);
        // The cast matches the single AncillaryOrder stored on success.
        return result.isSuccess() ? ReservationResult.success((AncillaryOrder) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 获取AncillaryOrder订单支付信息
     *
     * @param ancillaryOrderNo
     */
    @Override
    public ReservationResult<AncillaryOrderPayInfo> getAncillaryOrderPayInfo(String ancillaryOrderNo) {
        // Looks up payment information for one ancillary order number.
        logger.info("getAncillaryOrderPayInfo request: {}", JSON.toJSONString(ancillaryOrderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes, so a blank number reaches the domain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain returns the AncillaryOrderPayInfo that becomes the payload.
                    AncillaryOrderPayInfo ancillaryOrderPayInfo = ancillaryDomain.getAncillaryOrderPayInfo(
                        ancillaryOrderNo);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), ancillaryOrderPayInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("getAncillaryOrderPayInfo error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryOrderNo);
        // The cast matches the pay-info object stored on success.
        return result.isSuccess() ? ReservationResult.success((AncillaryOrderPayInfo) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }

    /**
     * 切换商户值机订单状态
     *
     * @param switchMerchantOrderStatusReq
     * @return 是否执行
     */
    @Override
    public ReservationResult<Boolean> switchMerchantOrderStatus(SwitchMerchantOrderStatusReq switchMerchantOrderStatusReq) {
        // This method writes both its request line and its error line through the static logger.
        log.info("switchMerchantOrderStatus request: {}", JSON.toJSONString(switchMerchantOrderStatusReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation; the request goes straight to ancillaryDomain.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain reports whether the merchant check-in order status was changed.
                    // Its Boolean, which may be false, is stored as the payload, so a successful
                    // call can still carry false.
                    Boolean isUpdate = ancillaryDomain.switchMerchantCheckInOrderStatus(switchMerchantOrderStatusReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), isUpdate);
                } catch (Exception e) {
                    // No printStackTrace here; the error is written only to the log.
                    log.error("switchMerchantOrderStatus error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryDomain);
        // The failure branch builds ReservationResult.error() without passing
        // result.getResultCode().
        return result.isSuccess() ? ReservationResult.success((Boolean) result.getBusinessObject()) :
               ReservationResult.error();
    }

    /**
     * 实时获取子项订单状态实时进度接口
     *
     * @param ancillaryOrderRealTimeReq
     */
    @Override
    public ReservationResult<AncillaryOrderRealTimeInfo> realTimeAncillaryOrder(AncillaryOrderRealTimeReq ancillaryOrderRealTimeReq) {
        // Logs the real-time progress request.
        logger.info("realTimeAncillaryOrder request: {}", JSON.toJSONString(ancillaryOrderRealTimeReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // The check always passes, leaving the request unvalidated.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain builds the AncillaryOrderRealTimeInfo for this request, and that
                    // object becomes the payload.
                    AncillaryOrderRealTimeInfo ancillaryOrderRealTimeInfo = ancillaryDomain.realTimeAncillaryOrder(
                        ancillaryOrderRealTimeReq);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), ancillaryOrderRealTimeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("realTimeAncillaryOrder error result: ", e);
                    // Every exception is reported as FAILURE.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, ancillaryOrderRealTimeReq);
        // The cast matches the real-time info object stored on success.
        return result.isSuccess() ? ReservationResult.success((AncillaryOrderRealTimeInfo) result.getBusinessObject()) :
               ReservationResult.error(result.getResultCode());
    }
}
