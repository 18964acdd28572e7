/*
 * Accepts an issue config when its airline-code list is empty, holds the wildcard "*", or names
 * the carrier of any order segment. Only matches are logged.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.entity.OrderSegment;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 出票等待模块
 */
@Component
@Slf4j
public class CarrierFilter implements IssueConfigFilter {

  @Override
  public boolean filter(IssueConfig issueConfig, IssueContext context) {
    // A set of distinct carriers gives fast contains checks. The context must carry a non-null
    // segment list.
    Set<String> carrierList = context.getOrderSegments().stream()
        .map(OrderSegment::getCarrier)
        .collect(Collectors.toSet());
    boolean result = false;
    List<String> airCode = issueConfig.getAirCode();
    // For example, airCode ["CA","MU"] with segments flown by MU and CZ matches through MU.
    // airCode ["CA"] with the same segments fails.
    if (CollectionUtils.isEmpty(airCode) || airCode.contains("*")
        || issueConfig.getAirCode().stream()
        .anyMatch(carrierList::contains)) {
      result = true;
    }
    if (result) {
      log.info("IssueConfigFilter CarrierFilter supplierBizNo:{},policyId:{}", context.getSupplierBizNo(), issueConfig.getPolicyId());
    }
    return result;
  }
}
