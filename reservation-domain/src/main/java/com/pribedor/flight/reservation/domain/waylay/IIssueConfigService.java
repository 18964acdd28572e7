/*
 * MyBatis-Plus service for IssueConfig records, adding nothing beyond IService's generic
 * operations.
 */
package com.pribedor.flight.reservation.domain.waylay;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.IssueConfig;

public interface IIssueConfigService extends IService<IssueConfig> {
}
