/*
 * MyBatis-Plus CRUD service for schedule change rows, with no added methods.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderScheduleChange;

public interface IOrderScheduleChangeService extends IService<OrderScheduleChange> {

}
