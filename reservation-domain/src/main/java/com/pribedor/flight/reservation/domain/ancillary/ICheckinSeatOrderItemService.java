package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;

/**
 * 值机选座订单子项服务接口
 */
public interface ICheckinSeatOrderItemService extends IService<CheckinSeatOrderItem> {

}
