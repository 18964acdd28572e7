/*
 * Books AirHelp insurance through the remote AirHelpService and turns the provider result into an
 * AirHelpRes holding the result code and both order numbers. The input must be an
 * AirHelpBookRequest because process casts it. A nonzero result code also sends a DingDing alert.
 * The input type matches FlightsDataHandler's output, and the output type matches
 * OrderDataHandler's input.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.model.req.airhelp.AirHelpRes;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookResponse;
import com.pribedor.provider.aggregator.service.airhelp.AirHelpService;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("AirHelpBookingHandler")
public class AirHelpBookingHandler implements InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpRes> {

    private static final Logger log = LoggerFactory.getLogger(AirHelpBookingHandler.class);

    /**
     * check = false lets the application start even when no provider of this Dubbo service is
     * available yet.
     */
    @DubboReference(check = false, version = "1.0.0")
    AirHelpService airHelpService;

    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;

    @Override
    public AirHelpRes process(AirHelpBaseRequest airHelpRequest) {
        // Any other AirHelpBaseRequest subtype makes this cast throw ClassCastException.
        AirHelpBookRequest bookRequest = (AirHelpBookRequest)airHelpRequest;
        log.info("request airhelp booking param : {}", JSONObject.toJSONString(bookRequest));
        ProviderResult<AirHelpBookResponse> responseProviderResult = airHelpService.booking(bookRequest);
        log.info("response airhelp booking : {}", JSONObject.toJSONString(responseProviderResult));
        AirHelpRes res = new AirHelpRes();
        // The provider code is copied unchanged. 0 counts as success both here and in
        // OrderDataHandler's comparison.
        res.setCode(responseProviderResult.getBusinessResultCode());
        // Both order numbers come from the request, not the response, so they are filled even when
        // booking fails.
        res.setInsuranceOrderNo(bookRequest.getBooking().getInsuranceOrderNo());
        res.setOrderNo(bookRequest.getBooking().getOrderNo());
        if (res.getCode() != 0){ // 保险购买失败进行告警
            // The alert's send result is only logged; whether or not it is sent, the returned res
            // stays the same.
            boolean b = dingDingService.sendMessage(RobotType.EMAIL, "AIRHELP Insurance contract creation failure for User Order: "+bookRequest.getBooking().getOrderNo()+" , insurance_order_no: "+bookRequest.getBooking().getInsuranceOrderNo()+" , Exception: "+ JSON.toJSONString(responseProviderResult));
            log.error("orderNo :{}, AIRHELP Insurance contract creation failure：{} 钉钉报警发送：{}", bookRequest.getBooking().getOrderNo(), JSON.toJSONString(responseProviderResult), b);
        }
        return res;
    }
}
