/*
 * Persistence service for general order data that, beyond inherited CRUD, pages through issued
 * orders joined with their flight information.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderGeneralWithFlight;

import java.util.List;

/**
 * 订单一般服务接口
 */
public interface IOrderGeneralService extends MPJBaseService<OrderGeneral> {

    List<OrderGeneralWithFlight> listIssuedWithFlight(int page, int pageSize);
}
