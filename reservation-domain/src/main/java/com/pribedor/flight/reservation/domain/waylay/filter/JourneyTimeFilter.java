/*
 * Matches an issue config when the first segment's departure date falls inside the config's
 * flight-date range. Both ends are inclusive, and an unset end leaves that side open.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.entity.OrderSegment;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 出票等待模块
 */
@Component
@Slf4j
public class JourneyTimeFilter implements IssueConfigFilter {

  @Override
  public boolean filter(IssueConfig issueConfig, IssueContext context) {
    OrderSegment depInfo = context.getOrderSegments().get(0);
    boolean result = false;
    // Only the date part of the departure is compared. The end is made inclusive by testing
    // isBefore(end + 1 day): an end of day D accepts a departure at any time on D, but not on D+1.
    if ((null == issueConfig.getFlightDateStart() || !depInfo.getDepDateTime().toLocalDate().isBefore(
        issueConfig.getFlightDateStart())) &&
        (null == issueConfig.getFlightDateEnd() || depInfo.getDepDateTime().toLocalDate().isBefore(
            issueConfig.getFlightDateEnd().plusDays(1)))) {
      result = true;
    }
    if (result) {
      log.info("IssueConfigFilter JourneyTimeFilter supplierBizNo:{},policyId:{}", context.getSupplierBizNo(), issueConfig.getPolicyId());
    }
    return result;
  }
}
