/*
 * Matches on journey type by counting the order's flights. Code 0 matches any order, 1 only
 * single-flight orders and 2 only two-flight orders. Any other code matches nothing.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.entity.OrderFlight;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 出票等待模块
 */
@Component
@Slf4j
public class JourneyTypeFilter implements IssueConfigFilter {

  @Override
  public boolean filter(IssueConfig issueConfig, IssueContext context) {
    List<OrderFlight> orderFlights = context.getOrderFlights();
    // 0-不限制，1-单程，2-往返
    boolean result = false;
    // getJourneyType is unboxed, so a null journey type throws NullPointerException. An order with
    // three flights matches only code 0.
    if (issueConfig.getJourneyType().intValue() == 0) {
      result = true;
    } else if (issueConfig.getJourneyType().intValue() == 1) {
      if (orderFlights.size() == 1) {
        result = true;
      }
    } else if (issueConfig.getJourneyType().intValue() == 2) {
      if (orderFlights.size() == 2) {
        result = true;
      }
    }
    if (result) {
      log.info("IssueConfigFilter JourneyTypeFilter supplierBizNo:{},policyId:{}", context.getSupplierBizNo(), issueConfig.getPolicyId());
    }
    return result;
  }
}
