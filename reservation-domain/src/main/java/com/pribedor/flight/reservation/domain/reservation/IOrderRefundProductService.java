package com.pribedor.flight.reservation.domain.reservation;

import com.github.yulichang.base.MPJBaseService;
import com.pribedor.flight.reservation.entity.OrderRefundProduct;

/**
 * 订单退款产品服务接口
 */
public interface IOrderRefundProductService extends MPJBaseService<OrderRefundProduct> {


}
