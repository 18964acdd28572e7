/*
 * Serves after-sale operations over Dubbo: committing and updating order records, listing
 * refundable products, reading refund availability, running and pricing automatic refunds, and
 * recording refund status notices. Every method builds an anonymous ServiceCallback for the
 * inherited serviceTemplate, runs without a transaction, and converts the CallbackResult into a
 * ReservationResult at the end. Order-record writes go through the order-record service and
 * everything refund-related goes through the refund service. Each action catches all exceptions
 * and turns them into the FAILURE code. Only the two refund queries check their input, and they
 * require just a non-blank order number.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.domain.reservation.IRefundService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;
import com.pribedor.flight.reservation.model.req.refund.NoticeRefundRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.OrderRefundProductDto;
import com.pribedor.flight.reservation.service.AfterSaleService;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@DubboService(version = "1.0.0")
public class AfterSaleServiceImpl extends AbstractServiceImpl implements AfterSaleService {

    private static final Logger log = LoggerFactory.getLogger(AfterSaleServiceImpl.class);

    /**
     * Backs commitOrder and editOrderStatus, which use only its boolean outcome.
     */
    @Autowired
    private IOrderRecordService iOrderRecordService;

    /**
     * Backs every refund method in this class.
     */
    @Autowired
    private IRefundService refundService;


    @Override
    public ReservationResult commitOrder(AfterSaleCommitReq afterSaleCommitReq) {


        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // A false return is turned into an exception carrying the request as JSON,
                    // which the catch below logs and maps to FAILURE, so a rejected commit and a
                    // crashed one look the same to the caller.
                    boolean success = iOrderRecordService.commitOrder(afterSaleCommitReq);
                    if(!success){
                        throw new RuntimeException("general order record error" + JSON.toJSONString(afterSaleCommitReq));
                    }
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode());
                } catch (Exception e) {
                    log.error("AfterSaleServiceImpl commitOrder error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }

        }, iOrderRecordService);


        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());

    }

    @Override
    public ReservationResult editOrderStatus(AfterSaleCommitReq afterSaleCommitReq) {

        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Same contract as commitOrder: false becomes an exception, then FAILURE, with
                    // the serialized request kept in the logged exception message.
                    boolean success = iOrderRecordService.editOrderStatus(afterSaleCommitReq);
                    if(!success){
                        throw new RuntimeException("general order record error" + JSON.toJSONString(afterSaleCommitReq));
                    }
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode());
                } catch (Exception e) {
                    log.error("AfterSaleServiceImpl editOrderStatus error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }

        }, iOrderRecordService);

        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderRefundProductDto>> getRefundOrders(String orderNo, String bizNo) {
        log.info("getRefundOrders orderNo:{},bizNo:{}", orderNo, bizNo);

        CallbackResult<List<OrderRefundProductDto>> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                // Only orderNo is required; bizNo is passed on unchecked and may be null or blank.
                if(StringUtils.isBlank(orderNo)){
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    List<OrderRefundProductDto>  availableRefundInfo = refundService.getRefundOrders(orderNo, bizNo);
                    // Only null counts as not allowed, so an empty list is still a success and
                    // callers must test for emptiness themselves.
                    if(availableRefundInfo == null){
                        // Using NOT_ALLOW_AFTER_SALE instead of FAILURE lets callers tell a
                        // refusal apart from an error or a blank order number.
                        return CallbackResult.failure(ReservationResultEnum.NOT_ALLOW_AFTER_SALE.getCode());
                    }
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), availableRefundInfo);
                } catch (Exception e) {
                    log.error("getRefundOrders error result: ", e);
                    // Exceptions from the lookup become FAILURE with the exception attached,
                    // distinct from the NOT_ALLOW_AFTER_SALE refusal above.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        } , refundService);

        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<AvailableRefundOrder> getAvailableRefundInfo(String orderNo, String bizNo) {
        log.info("getAvailableRefundInfo orderNo:{},bizNo:{}", orderNo, bizNo);

        CallbackResult<AvailableRefundOrder> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                if(StringUtils.isBlank(orderNo)){
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    AvailableRefundOrder  availableRefundInfo = refundService.getAvailableRefundInfo(orderNo, bizNo);
                    // A null availability means after-sale is refused for this order and business
                    // number, reported with NOT_ALLOW_AFTER_SALE rather than FAILURE.
                    if(availableRefundInfo == null){
                        return CallbackResult.failure(ReservationResultEnum.NOT_ALLOW_AFTER_SALE.getCode());
                    }
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), availableRefundInfo);
                } catch (Exception e) {
                    log.error("AfterSaleServiceImpl getAvailableRefundInfo error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        } , refundService);

        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<String> autoRefund(RefundInfoRequest refundInfoRequest) {
        LogUtil.info(logger, "autoRefund request {0}", JSON.toJSONString(refundInfoRequest));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The refund service already returns a ReservationResult, so its outcome is
                    // unwrapped here and re-wrapped by the template result.
                    ReservationResult<String> reservationResult = refundService.autoRefund(refundInfoRequest);
                    if (reservationResult.isSuccess()) {
                        // The payload is the String held in the refund service's result, passed
                        // through unchanged.
                        return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), reservationResult.getBusinessObject());
                    }

                    // On failure the refund service's own business result code is passed through
                    // rather than replaced with FAILURE, so callers see the specific reason.
                    return CallbackResult.failure(reservationResult.getBusinessResultCode());

                } catch (Exception e) {
                    logger.error("autoRefund error result:", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, refundInfoRequest);

        // The raw CallbackResult yields an untyped business object, hence the cast back to the
        // String the refund service produced.
        return result.isSuccess() ? ReservationResult.success((String) result.getBusinessObject()) : ReservationResult.error(result.getResultCode());

    }

    @Override
    public ReservationResult<RefundInfoPriceInfo> autoRefundCalculatePrice(RefundInfoRequest refundInfoRequest) {
        LogUtil.info(logger, "autoRefundCalculatePrice request {0}", JSON.toJSONString(refundInfoRequest));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // There is no null check, so a null price info is still reported as SUCCESS
                    // with a null payload.
                    RefundInfoPriceInfo refundInfoPriceInfo = refundService.autoRefundCalculatePrice(refundInfoRequest);
                    // The computed price is logged before returning, pairing with the request
                    // logged above so one calculation can be traced end to end.
                    LogUtil.info(logger, "autoRefundCalculatePrice response {0}", JSON.toJSONString(refundInfoPriceInfo));
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), refundInfoPriceInfo);

                } catch (Exception e) {
                    logger.error("autoRefundCalculatePrice error result:", e);
                    // Pricing errors are logged and mapped to FAILURE; unlike autoRefund, no
                    // business code from the refund service is kept.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, refundInfoRequest);

        return result.isSuccess() ? ReservationResult.success((RefundInfoPriceInfo) result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult commitRefundStatus(NoticeRefundRequest noticeRefundRequest) {

        log.info("NoticeRefundRequest :{}" ,JSON.toJSONString(noticeRefundRequest));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The Boolean is unboxed in the test below: false maps to
                    // NOT_ALLOW_AFTER_SALE, while a null return throws NullPointerException there,
                    // which the catch maps to FAILURE.
                    Boolean refundStatus  = refundService.commitRefundStatus(noticeRefundRequest);
                    if(!refundStatus){
                        return CallbackResult.failure(ReservationResultEnum.NOT_ALLOW_AFTER_SALE.getCode());
                    }
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode());
                } catch (Exception e) {
                    log.error("getRefundOrders error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        } , refundService);

        // Success returns no payload, because the refund status call yields only a flag.
        return result.isSuccess() ? ReservationResult.success() : ReservationResult.error(result.getResultCode());

    }
}
