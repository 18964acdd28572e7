/*
 * Records the outcome of an AirHelp booking on the insurance order. The order becomes ISSUED when
 * the code equals the provider success code and ISSUANCE_FAILURE otherwise. Both cases go through
 * InsuranceDomainRepository.alterInsuranceOrder with the same arguments apart from the status.
 * process returns null in every case.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import cn.hutool.core.date.DateUtil;

import com.pribedor.flight.reservation.domain.ancillary.InsuranceDomainRepository;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.airhelp.AirHelpRes;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("OrderDataHandler")
public class OrderDataHandler implements InsuranceBusinessHandler<AirHelpRes, AirHelpBaseRequest> {

    private static final Logger log = LoggerFactory.getLogger(OrderDataHandler.class);

    @Autowired
    private InsuranceDomainRepository insuranceDomainRepository;

    @Override
    @Transactional
    public AirHelpBaseRequest process(AirHelpRes airHelpRes) {
        // Any code other than success, whatever its value, takes the failure branch.
        if (airHelpRes.getCode() == ProviderResultEnum.SUCCESS.getCode()) {
            log.info("airhelp booking success update status : orderNo : {} insuranceOrderNo : {} ",airHelpRes.getOrderNo(),airHelpRes.getInsuranceOrderNo());
            // The order number is passed twice, followed by the current server time as a string,
            // null, and the AirHelp provider type.
            insuranceDomainRepository.alterInsuranceOrder(airHelpRes.getOrderNo(),
                    airHelpRes.getInsuranceOrderNo(),
                    OrderStatusEnum.ISSUED,
                    airHelpRes.getOrderNo(),
                    DateUtil.formatLocalDateTime(LocalDateTime.now()),
                    null,InsuranceProviderEnum.AirHelp.getType());
        } else {
            log.info("airhelp booking failure update status : orderNo : {} insuranceOrderNo : {} ",airHelpRes.getOrderNo(),airHelpRes.getInsuranceOrderNo());
            insuranceDomainRepository.alterInsuranceOrder(airHelpRes.getOrderNo(),
                    airHelpRes.getInsuranceOrderNo(),
                    OrderStatusEnum.ISSUANCE_FAILURE,
                    airHelpRes.getOrderNo(),
                    DateUtil.formatLocalDateTime(LocalDateTime.now()),
                    null,InsuranceProviderEnum.AirHelp.getType());
        }
        // The declared output is not used, so callers must not dereference the result.
        return null;
    }
}
