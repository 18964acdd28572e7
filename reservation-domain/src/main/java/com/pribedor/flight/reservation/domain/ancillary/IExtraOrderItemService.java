package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;

/**
 * 附加产品订单子项服务接口
 */
public interface IExtraOrderItemService extends IService<ExtraOrderItem> {

}
