/*
 * Exposes ad-payment order lookups as a Dubbo service by wrapping each call in an anonymous
 * ServiceCallback handed to the inherited serviceTemplate, without a transaction. Each public
 * method logs its input and lets the callback's check hook reject bad input. The action hook runs
 * the lookup through the injected order-ad service or ad-payment domain component. The resulting
 * CallbackResult is then mapped onto a ReservationResult, and any exception inside the action
 * comes back as a FAILURE result code instead of propagating to the caller.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.domain.ancillary.AdPaymentDomain;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;
import com.pribedor.flight.reservation.model.resp.AdpaymentOrder;
import com.pribedor.flight.reservation.service.AdPaymentService;

import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

@DubboService(version = "1.0.0")
public class AdPaymentServiceImpl extends AbstractServiceImpl implements AdPaymentService {

    private static final Logger log = LoggerFactory.getLogger(AdPaymentServiceImpl.class);

    /**
     * Source of the OrderAd entity read by getByAdOrderNo.
     */
    @Autowired
    private IOrderAdService adService;
    /**
     * Decides the not-expired question answered by isExistNoExpired.
     */
    @Autowired
    private AdPaymentDomain adPaymentDomain;


    /**
     * 通过adOrderNo查询
     */
    @Override
    public ReservationResult<AdpaymentOrder> getByAdOrderNo(String adOrderNo) {
        log.info("getByAdOrderNo request: {}", adOrderNo);

        CallbackResult<AdpaymentOrder> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                // isBlank treats null, "" and "   " alike, so all three yield the generic FAILURE
                // code from the check hook.
                if(StringUtils.isBlank(adOrderNo)){
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    OrderAd orderAd = adService.getByAdOrderNo(adOrderNo);
                    // ObjectUtils.isEmpty is true for a null entity, so an unknown order number
                    // reports FAILURE, the same code as blank input; callers cannot tell the two
                    // apart by code alone.
                    if(ObjectUtils.isEmpty(orderAd)){
                        return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode());
                    }
                    AdpaymentOrder adpaymentOrder = new AdpaymentOrder();
                    // Copies the properties whose names and types match between the entity and the
                    // response type; response properties without a match keep their default
                    // values.
                    BeanUtils.copyProperties(orderAd, adpaymentOrder);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode() , adpaymentOrder);
                } catch (Exception e) {
                    log.error("getByAdOrderNo error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, adOrderNo);

        // On success the payload is the copied AdpaymentOrder; otherwise only the result code
        // reaches the caller.
        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());

    }

    /**
     * 判断是否已经存在未过期的广告支付单
     */
    @Override
    public ReservationResult<AdPaymentExpiredStatusDTO> isExistNoExpired(AdPaymentExpiredDTO adPaymentExpiredDTO) {

        log.info("adPayment exist expired request: {}", JSON.toJSONString(adPaymentExpiredDTO));
        CallbackResult<AdPaymentExpiredStatusDTO> result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                // There is no input check, so a null request goes straight to the domain call, and
                // whatever that throws becomes FAILURE below.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // The domain component decides whether an unexpired ad payment exists; its
                    // status object is returned as is, with no null check.
                    AdPaymentExpiredStatusDTO expiredStatusDTO = adPaymentDomain.existAdPaymentNoExpired(adPaymentExpiredDTO);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), expiredStatusDTO);
                } catch (Exception e) {
                    log.error("adPayment exist expired error result: ", e);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), e);
                }
            }
        }, adPaymentExpiredDTO);

        return result.isSuccess() ? ReservationResult.success(result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }
}
