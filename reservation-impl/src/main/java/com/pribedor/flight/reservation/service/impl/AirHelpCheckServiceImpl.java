/*
 * Answers two Dubbo queries about an order's merchant insurance add-on, each run through the
 * inherited serviceTemplate without a transaction. checkPurchaseRecord reads merchant insurance
 * order rows for the order number straight from the mapper and reports Y or N. cancellations hands
 * the order number to the cancellations domain component and returns its text. Both skip input
 * checks, use the ancillary result codes rather than the reservation ones, and convert any
 * exception into a FAILURE result.
 */
package com.pribedor.flight.reservation.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.ancillary.model.enums.AncillaryResultEnum;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.handler.airhelp.AirHelpCancellationsDomain;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.resp.CheckPurchaseRecordDto;
import com.pribedor.flight.reservation.service.AirHelpCheckService;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

@DubboService(version = "1.0.0")
public class AirHelpCheckServiceImpl extends AbstractServiceImpl implements AirHelpCheckService {

    /**
     * Queried directly in checkPurchaseRecord, and also passed to the template as the second
     * argument of both calls.
     */
    @Autowired
    MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    /**
     * Performs the cancellation work behind cancellations().
     */
    @Autowired
    AirHelpCancellationsDomain cancellationsDomain;


    @Override
    public ReservationResult<CheckPurchaseRecordDto> checkPurchaseRecord(String orderNo) {

        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback()  {

            @Override
            public CallbackResult executeCheck() {

                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {

                    // Selects every row whose order number equals orderNo; only whether any row
                    // exists is used, not the row contents.
                    List<MerchantInsuranceOrder> merchantInsuranceOrders = merchantInsuranceOrderMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceOrder>()
                            .eq(MerchantInsuranceOrder::getOrderNo, orderNo));

                    CheckPurchaseRecordDto checkPurchaseRecordDto = new CheckPurchaseRecordDto();
                    checkPurchaseRecordDto.setOrderNo(orderNo);
                    // Defaults to N so that an empty or null list from the mapper reports no
                    // purchase: zero rows gives N, and one or more rows gives Y.
                    checkPurchaseRecordDto.setIsPurchase("N");

                    if (CollectionUtil.isNotEmpty(merchantInsuranceOrders)) {
                        checkPurchaseRecordDto.setIsPurchase("Y");

                    }

                    // Codes come from AncillaryResultEnum, so callers of this service receive
                    // ancillary codes inside a ReservationResult.
                    return CallbackResult.success(AncillaryResultEnum.SUCCESS.getCode(), checkPurchaseRecordDto);
                } catch (Exception e) {
                    LogUtil.error(logger, "checkInAndSeatedInfo error result:{0}", e.getMessage(), e);
                    return CallbackResult.failure(AncillaryResultEnum.FAILURE.getCode(), e);
                }
            }
        }, merchantInsuranceOrderMapper);

        return result.isSuccess() ? ReservationResult.success((CheckPurchaseRecordDto) result.getBusinessObject()) : ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<String> cancellations(String orderNo) {

        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback()  {

            @Override
            public CallbackResult executeCheck() {

                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {

                    // The domain's returned text is passed through unchanged as the payload.
                    String res= cancellationsDomain.cancellations(orderNo);

                    return CallbackResult.success(AncillaryResultEnum.SUCCESS.getCode(), res);
                } catch (Exception e) {
                    LogUtil.error(logger, "checkInAndSeatedInfo error result:{0}", e.getMessage(), e);
                    return CallbackResult.failure(AncillaryResultEnum.FAILURE.getCode(), e);
                }
            }
        }, merchantInsuranceOrderMapper);

        // String.valueOf renders the payload as text, so a null result reaches the caller as the
        // string "null" rather than as null.
        return result.isSuccess() ? ReservationResult.success(String.valueOf(result.getBusinessObject())) : ReservationResult.error(result.getResultCode());
    }
}
