/*
 * One rule deciding whether an issue config applies to the order in the context.
 */
package com.pribedor.flight.reservation.domain.waylay.filter;

import com.pribedor.flight.reservation.entity.IssueConfig;

/**
 * 出票等待模块
 */
public interface IssueConfigFilter {

  boolean filter(IssueConfig issueConfig, IssueContext context);
}
