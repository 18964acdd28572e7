/*
 * Matches an issue config against the current weekday and time of day held in the context. A
 * config with no weekly schedule always matches. Otherwise the entry whose day code equals the
 * weekday's enum name is looked up, and the config matches if any of that day's time windows
 * contains the current time. A weekday without an entry, or an entry with no windows, fails.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.model.waylay.WayLayWeek;
import com.pribedor.flight.reservation.model.waylay.WaylayTime;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 出票等待模块
 */
@Component
@Slf4j
public class WeekOfDayFilter implements IssueConfigFilter {

  @Override
  public boolean filter(IssueConfig issueConfig, IssueContext context) {
    LocalTime localTimeNow = context.getLocalTimeNow();
    DayOfWeek dayOfWeek = context.getDayOfWeek();
    boolean result = false;
    List<WayLayWeek> weekWaylayInfo = issueConfig.getWeekWaylayInfo();
    if (CollectionUtils.isEmpty(weekWaylayInfo)) {
      result = true;
    } else {
      // dayCode must equal DayOfWeek.name(), the uppercase English name such as "MONDAY". If
      // several entries share a day, only the first is used.
      Optional<WayLayWeek> first = weekWaylayInfo.stream().filter(wayLayWeek -> StringUtils.equals(wayLayWeek.getDayCode(), dayOfWeek.name())).findFirst();
      if (first.isPresent()) {
        WayLayWeek wayLayWeek = first.get();
        List<WaylayTime> waylayTimes = wayLayWeek.getWaylayTimes();
        // Windows are inclusive at both ends. For 09:00–18:00, 18:00 matches and 18:00:01 does
        // not. Start and end are parsed as ISO local times on each call, so a malformed string
        // throws DateTimeParseException.
        result = waylayTimes.stream().anyMatch(waylayTime ->
            !localTimeNow.isBefore(LocalTime.parse(waylayTime.getStartTime())) &&
                !localTimeNow.isAfter(LocalTime.parse(waylayTime.getEndTime()))
        );
      }
    }
    if (result) {
      log.info("IssueConfigFilter WeekOfDayFilter supplierBizNo:{},policyId:{}", context.getSupplierBizNo(), issueConfig.getPolicyId());
    }
    return result;
  }
}
