/*
 * Matches an issue config on the origin and destination of the whole trip. The first segment's
 * departure airport is checked against the config's departure list, and the last segment's arrival
 * airport against its arrival list. Only matches are logged.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.entity.OrderSegment;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 出票等待模块
 */
@Component
@Slf4j
public class JourneyFilter implements IssueConfigFilter {

  @Override
  public boolean filter(IssueConfig issueConfig, IssueContext context) {
    // With an empty segment list, get(0) throws IndexOutOfBoundsException. A single segment serves
    // as both the departure and the arrival.
    OrderSegment depInfo = context.getOrderSegments().get(0);
    OrderSegment arrInfo = context.getOrderSegments().get(context.getOrderSegments().size() - 1);
    boolean result = false;
    // Each side passes when its list is empty, contains "*", or contains the airport code, and
    // both sides must pass. Example: depAirport ["PEK"] with an empty arrAirport on a PEK→SHA→CAN
    // trip matches. The intermediate SHA is never checked.
    if ((CollectionUtils.isEmpty(issueConfig.getDepAirport()) || issueConfig.getDepAirport().contains("*")
        || issueConfig.getDepAirport().contains(depInfo.getDepAirportCode()))
        && (CollectionUtils.isEmpty(issueConfig.getArrAirport()) || issueConfig.getArrAirport().contains("*")
        || issueConfig.getArrAirport().contains(arrInfo.getArrAirportCode()))) {
      result = true;
    }
    if (result) {
      log.info("IssueConfigFilter JourneyFilter supplierBizNo:{},policyId:{}", context.getSupplierBizNo(), issueConfig.getPolicyId());
    }
    return result;
  }
}
