/*
 * MyBatis-Plus CRUD service for schedule change segment rows, with no added methods.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderScheduleChangeSegment;

public interface IOrderScheduleChangeSegmentService extends IService<OrderScheduleChangeSegment> {

}
