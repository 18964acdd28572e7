/*
 * Records an order email as a Dubbo service by delegating to OrderEmailDomain inside the service
 * template, without a transaction, and maps the domain result to a callback result and then to the
 * returned ReservationResult.
 */
package com.pribedor.flight.reservation.service.impl;

import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.OrderEmailDomain;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.OrderEmailRecordReq;
import com.pribedor.flight.reservation.service.OrderEmailService;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 订单相关邮箱接口实现
 */
@DubboService(version = "1.0.0")
public class OrderEmailServiceImpl extends AbstractServiceImpl implements OrderEmailService {

    private static final Logger log = LoggerFactory.getLogger(OrderEmailServiceImpl.class);

    @Autowired
    private OrderEmailDomain orderEmailDomain;

    @Override
    public ReservationResult saveEmailRecord(OrderEmailRecordReq orderEmailRecordReq) {

        CallbackResult callbackResult = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // Every request passes this step, including a null one, and goes straight to
                // saveEmailRecord.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                ReservationResult result = orderEmailDomain.saveEmailRecord(orderEmailRecordReq);
                // A domain failure keeps its business result code, which becomes the error code
                // returned below; success carries no payload.
                return result.isSuccess() ? CallbackResult.success() : CallbackResult.failure(result.getBusinessResultCode());
            }
        }, orderEmailRecordReq);

        // The caller gets only success or the error code, never any saved record data.
        return callbackResult.isSuccess() ?
                ReservationResult.success() :
                ReservationResult.error(callbackResult.getResultCode());
    }

}
