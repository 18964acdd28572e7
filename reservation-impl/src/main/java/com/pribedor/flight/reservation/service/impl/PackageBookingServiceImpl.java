/*
 * Exposes the package booking operations as a Dubbo service by handing each request to a
 * ServiceCallback run through serviceTemplate.executeWithoutTransaction. Each callback has a check
 * step and an action step. The action delegates to orderBookingService for initiate, update,
 * submit, lookup, risk and pricing calls, and to ticketReservationDomain for cancel, issue and
 * detail. The CallbackResult it produces is converted back into a ReservationResult. Most handlers
 * pass the downstream result code through, but several replace it with a fixed code or drop it.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.CoderException;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.req.CancelInfo;
import com.pribedor.flight.reservation.model.req.RefundApplyInfo;
import com.pribedor.flight.reservation.model.req.RescheduleApplyInfo;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.flight.reservation.service.PackageBookingService;
import com.pribedor.gateway.api.fight.order.req.OrderInfo;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.quotation.model.offer.OfferResult;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Published with Dubbo service version "1.0.0", so a consumer reaches this implementation only
 * when it references the same version.
 */
@DubboService(version = "1.0.0")
public class PackageBookingServiceImpl extends AbstractServiceImpl implements PackageBookingService {

	/**
	 * SLF4J logger with {} placeholders, used by the later methods; initiate, update and submit
	 * log through the CommonLogger below instead.
	 */
	private static final Logger log = LoggerFactory.getLogger(PackageBookingServiceImpl.class);

	/**
	 * Created from getClass(), so a subclass logs under its own class name; LogUtil calls fill it
	 * with {0}-style placeholders.
	 */
	protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());
	/**
	 * Backs initiate, update, submit, general order lookup and update, risk queries, profit and
	 * price calculation, the ticket-state callback and the second-baggage check.
	 */
	@Autowired
	private IOrderBookingService orderBookingService;
	/**
	 * Backs cancel, issue and getDetail.
	 */
	@Autowired
	private TicketReservationDomain ticketReservationDomain;
	

	@Override
	public ReservationResult<PackageTicketOrder> initiate(ReservationInfo reservationInfo) {
		// DisableCircularReferenceDetect makes fastjson write repeated references in full rather
		// than as $ref markers, so the logged request is readable on its own.
		LogUtil.info(logger, "initiate request {0}", JSON.toJSONString(reservationInfo, SerializerFeature.DisableCircularReferenceDetect));
		CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				// Always passes; the request is not validated here, and any rejection comes from
				// orderBookingService.initiate throwing.
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					PackageTicketOrder packageTicketOrder = orderBookingService.initiate(reservationInfo);
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),packageTicketOrder);
				} catch (Exception e) {
					logger.error("initiate error result:", e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, reservationInfo);
		// On success the business object is cast back to PackageTicketOrder, which holds only
		// because the action stores that type; on failure only the result code reaches the caller.
		return result.isSuccess() ? ReservationResult.success((PackageTicketOrder) result.getBusinessObject())
				: ReservationResult.error(result.getResultCode());
	}
	
	@Override
	public ReservationResult cancel(CancelInfo cancelInfo) {
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}

			@Override
			public CallbackResult executeAction() {
				// Exceptions from the domain cancel are not caught in this callback; a failed
				// ReservationResult is turned into a failure carrying the domain's own business
				// result code.
				ReservationResult result = ticketReservationDomain.cancel(cancelInfo);
				return result.isSuccess() ? CallbackResult.success()
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, cancelInfo);
		// On failure the template's result code, not a fixed code, is returned.
		return callbackResult.isSuccess() ? ReservationResult.success()
				: ReservationResult.error(callbackResult.getResultCode());
	}

	@Override
	public ReservationResult  issue(String orderNo, PaymentStatus paymentStatus) {
		CallbackResult callbackResult=serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}

			@Override
			public CallbackResult executeAction() {
				// Only the order number and payment status are forwarded; the domain decides
				// whether ticketing can go ahead.
				ReservationResult result = ticketReservationDomain.issue(orderNo,paymentStatus);
				return result.isSuccess() ? CallbackResult.success()
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, paymentStatus);
		// Whatever code the domain reported, a failed issue reaches the caller as
		// TICKETING_FAILED.
		return callbackResult.isSuccess() ? ReservationResult.success()
				: ReservationResult.error(ReservationResultEnum.TICKETING_FAILED);
	}

	@Override
	public ReservationResult<List<PackageTicketOrder>> refund(String orderNo,List<RefundApplyInfo> refundApplies) {

		return null;
	}

	@Override
	public ReservationResult<List<PackageTicketOrder>> reschedule(String orderNo,
			List<RescheduleApplyInfo> rescheduleApplies) {
		return null;
	}

	@Override
	public ReservationResult<List<PackageTicketOrder>> getDetail(String orderNo,OrderStatusEnum orderStatusEnum) {
		CallbackResult callbackResult=serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}

			@Override
			public CallbackResult executeAction() {
				// The domain result is unwrapped so that its list can travel in the callback
				// result and be rewrapped below.
				ReservationResult<List<PackageTicketOrder>> result = ticketReservationDomain.getDetail(orderNo,orderStatusEnum);
				return result.isSuccess() ? CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),result.getBusinessObject())
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, orderStatusEnum);
		// The cast is unchecked and relies on the action storing a List<PackageTicketOrder>; a
		// failure returns error() with no code, so the domain's result code is lost.
		return callbackResult.isSuccess() ?  ReservationResult.success((List<PackageTicketOrder>) callbackResult.getBusinessObject())
				: ReservationResult.error();
	}

	@Override
	public ReservationResult<List<PackageTicketOrder>> getDetailOfRefunds(String orderNo) {
		return null;
	}

	@Override
	public ReservationResult<List<PackageTicketOrder>> getDetailOfReschedules(String orderNo) {
		return null;
	}

	@Override
	public ReservationResult<PackageTicketOrder> update(ReservationInfo reservationInfo) {
		// Unlike initiate, circular reference detection stays on here, so shared objects may
		// appear as $ref entries in this log line.
		LogUtil.info(logger, "update request {0}", JSON.toJSONString(reservationInfo));
		CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					// Same flow as initiate: exceptions become FAILURE, and the updated order is
					// returned only on success.
					PackageTicketOrder packageTicketOrder = orderBookingService.update(reservationInfo);
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),packageTicketOrder);
				} catch (Exception e) {
					logger.error("update error result:", e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, reservationInfo);
		return result.isSuccess() ? ReservationResult.success((PackageTicketOrder) result.getBusinessObject())
				: ReservationResult.error(result.getResultCode());
	}

    /**
     * 提交接口
     * @param submitReq  提交请求
     */
    @Override
	public ReservationResult<PackageTicketOrder> submit(SubmitReq submitReq){
		LogUtil.info(logger, "submit request {0},", JSON.toJSONString(submitReq));
		CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					PackageTicketOrder packageTicketOrder= orderBookingService.submit(submitReq);
					// A null booking status would throw here and be caught below as a FAILURE.
					String bookingStatus = packageTicketOrder.getBookingStatus();
					//订单创建成功
					if(bookingStatus.equals(OrderStatusEnum.CREATED_SUCCESSFULLY.getUserOrderMsg())){
						return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),packageTicketOrder);
					}
					//其他异常状态
					ReservationResultEnum reservationResultEnum = ReservationResultEnum.valueOf(Integer.parseInt(bookingStatus));
					// A null from valueOf, meaning the code matches no enum entry, falls back to
					// the generic FAILURE code and message.
					if (reservationResultEnum != null) {
						CoderException coderException=new CoderException(reservationResultEnum.getMsg());
						// Only ORDER_FAILED sends the order back with the failure, so the caller
						// still receives the failed order's data.
						if(reservationResultEnum== ReservationResultEnum.ORDER_FAILED){
							return CallbackResult.failure(reservationResultEnum.getCode(),coderException,packageTicketOrder);
						}
						// The remaining known codes report their own code and message without the
						// order.
						return CallbackResult.failure(reservationResultEnum.getCode(),coderException);
					}else{
						CoderException coderException=new CoderException(ReservationResultEnum.FAILURE.getMsg());
						return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(),coderException);
					}
				} catch (Exception e) {
					logger.error("submit error result:", e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		 }, submitReq);
        // Unlike the other methods, the error result also carries the business object, which is
        // how the ORDER_FAILED order reaches the caller.
        return result.isSuccess() ? ReservationResult.success((PackageTicketOrder) result.getBusinessObject())
                : ReservationResult.error(result.getResultCode(),(PackageTicketOrder) result.getBusinessObject());
    }

	@Override
	public ReservationResult<GeneralOrder> getGeneralOrder(String orderNo) {
		// Logs through the SLF4J logger, so {} placeholders are used here rather than {0}.
		log.info("getGeneralOrder request orderNo is {}", orderNo);
		CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				// StringUtils.isBlank rejects null, empty and whitespace-only order numbers with
				// the FAILURE code.
				if(StringUtils.isBlank(orderNo)){
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
				}
					return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					GeneralOrder generalOrder= orderBookingService.getGeneralOrder(orderNo);
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),generalOrder);
				} catch (Exception e) {
					// Logs both the message and the stack trace, then reports FAILURE with the
					// exception attached.
					log.error("getGeneralOrder error message is {}",e.getMessage(),e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, orderNo);
		// On success the GeneralOrder from orderBookingService is returned as is.
		return result.isSuccess() ? ReservationResult.success((GeneralOrder)result.getBusinessObject())
				: ReservationResult.error(result.getResultCode());
	}

	@Override
	public ReservationResult updateOrderGeneral(UpdateOrderBizReq req){
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				// No try/catch here; a failed result is mapped using the service's own business
				// result code.
				ReservationResult result = orderBookingService.updateOrderGeneral(req);
				return result.isSuccess() ? CallbackResult.success()
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, req);
		// Whatever code the service reported, a failure reaches the caller as ORDER_CANCEL_FAILED.
		return callbackResult.isSuccess() ? ReservationResult.success()
				: ReservationResult.error(ReservationResultEnum.ORDER_CANCEL_FAILED);
	}

	@Override
	public ReservationResult<RiskifiedResp> collectRiskData(String orderNo, String bizOrderNo, Integer type) {
		// orderNo, bizOrderNo and type are logged together so the request can be traced; type is
		// forwarded unchanged.
		log.info("collectRiskData request orderNo is:{},bizOrderNo is:{},type is:{}",orderNo,bizOrderNo,type);
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					RiskifiedResp riskifiedResp= orderBookingService.collectRiskData(orderNo,bizOrderNo,type);
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),riskifiedResp);
				} catch (Exception e) {
					// Exceptions end as FAILURE with the exception attached; the method never
					// throws to the caller from here.
					log.error("collectRiskData error message is",e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, orderNo);
		return callbackResult.isSuccess() ? ReservationResult.success((RiskifiedResp) callbackResult.getBusinessObject())
				: ReservationResult.error(callbackResult.getResultCode());
	}

	@Override
	public ReservationResult<List<String>> selectOrderNoByTraceIds(List<String> traceIds) {
		// The trace id list is forwarded unchanged, without any empty or null check in this
		// method.
		log.info("selectOrderNoByTraceIds request traceIds is {}", traceIds);
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					// The returned order numbers are handed back as the business object of a
					// SUCCESS result.
					List<String> orderNos = orderBookingService.selectOrderNoByTraceIds(traceIds);
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),orderNos);
				} catch (Exception e) {
					log.error("selectOrderNoByTraceIds error message is",e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, traceIds);
		// The cast is unchecked and relies on the action storing a List<String>.
		return callbackResult.isSuccess() ? ReservationResult.success((List<String>) callbackResult.getBusinessObject())
				: ReservationResult.error(callbackResult.getResultCode());
	}

	@Override
	public ReservationResult<List<String>> selectRefundOrderRiskified(String date) {
		// The date string is passed through unparsed; its format is left to orderBookingService.
		log.info("selectRefundOrderRiskified request:{}",date);
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					List<String> orderNos = orderBookingService.selectRefundOrderRiskified(date);
					// The whole list of order numbers is written to the log as JSON, so a large
					// result produces a large log line.
					log.info("selectRefundOrderRiskified success,orderNos:{}",JSON.toJSONString(orderNos));
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),orderNos);
				} catch (Exception e) {
					log.error("selectRefundOrderRiskified error message is:",e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, date);
		return callbackResult.isSuccess() ? ReservationResult.success((List<String>) callbackResult.getBusinessObject())
				: ReservationResult.error(callbackResult.getResultCode());
	}

	@Override
	public ReservationResult<OrderProfitChange> calculateExpectProfit(String orderNo, OfferResult offerResultData, OfferInfo offerInfo) {
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				// orderBookingService already returns a ReservationResult; its business object is
				// carried through on success, and its business result code on failure.
				ReservationResult<OrderProfitChange> result = orderBookingService.calculateExpectProfit(orderNo, offerResultData, offerInfo);
				return result.isSuccess() ? CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), result.getBusinessObject())
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, orderNo);
		// The profit change is cast back from the callback result; the failure path keeps the
		// template's result code.
		return callbackResult.isSuccess() ? ReservationResult.success((OrderProfitChange) callbackResult.getBusinessObject())
				: ReservationResult.error(callbackResult.getResultCode());
	}

	@Override
	public ReservationResult  calculateTicketPriceAndAncillaryPrice(String orderNo, OrderInfo orderInfo, OfferResult offerResultData) {
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				// The calculation's outcome is only a success flag; no computed price comes back
				// through this method.
				ReservationResult result = orderBookingService.calculateTicketPriceAndAncillaryPrice(orderNo,orderInfo,offerResultData);
				return result.isSuccess() ? CallbackResult.success()
						: CallbackResult.failure(result.getBusinessResultCode());
			}
		}, orderNo);
		// A failure returns error() with no code, so the business result code set in the action is
		// not passed on.
		return callbackResult.isSuccess() ? ReservationResult.success()
				: ReservationResult.error();
	}

	@Override
	public ReservationResult ghTicketInfoCallback(TicketStateUpdateNewRequest ticketStateUpdateNewRequest) {
		CallbackResult callbackResult=serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}

			@Override
			public CallbackResult executeAction() {
				// Any failure from the ticket-state callback is recorded as the fixed FAILURE
				// code, whatever code the service reported.
				ReservationResult result = orderBookingService.ghTicketCallback(ticketStateUpdateNewRequest);
				return result.isSuccess() ? CallbackResult.success()
						: CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
			}
		}, orderBookingService);
		// The caller sees only success or a code-less error().
		return callbackResult.isSuccess() ? ReservationResult.success()
				: ReservationResult.error();
	}

	@Override
	public ReservationResult<SecondBaggageResp> isSupportSecondBaggage(String orderNo) {
		// The order number is logged before the call, and the response is logged after it.
		log.info("isSupportSecondBaggage orderNo:{}",orderNo);
		CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
			@Override
			public CallbackResult executeCheck() {
				return CallbackResult.success();
			}
			@Override
			public CallbackResult executeAction() {
				try {
					// Exceptions from the support check become FAILURE with the exception
					// attached.
					SecondBaggageResp secondBaggageResp = orderBookingService.isSupportSecondBaggage(orderNo);
					log.info("isSupportSecondBaggage success,secondBaggageResp:{}",JSON.toJSONString(secondBaggageResp));
					return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(),secondBaggageResp);
				} catch (Exception e) {
					log.error("isSupportSecondBaggage error:",e);
					return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
				}
			}
		}, orderNo);
		// The SecondBaggageResp is cast back on success; on failure the template's result code is
		// returned.
		return callbackResult.isSuccess() ? ReservationResult.success((SecondBaggageResp)callbackResult.getBusinessObject())
				: ReservationResult.error(callbackResult.getResultCode());
	}
}
