/*
 * Chainable, serializable holder of the order data and evaluation moment that every filter reads.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderSegment;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 出票等待模块
 */
@Data
@Accessors(chain = true)
public class IssueContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private String supplierBizNo;

  /**
   * JourneyFilter and JourneyTimeFilter read its first element, so it must be non-empty.
   */
  private List<OrderSegment> orderSegments;

  /**
   * JourneyTypeFilter uses its size: one flight means one-way, two means round trip.
   */
  private List<OrderFlight> orderFlights;

  private LocalDateTime now;

  /**
   * Set apart from now. WeekOfDayFilter reads this field and localTimeNow, never now.
   */
  private DayOfWeek dayOfWeek;

  private LocalTime localTimeNow;
}
