package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.ExtraOrder;

/**
 * 附加产品订单服务接口
 */
public interface IExtraOrderService extends IService<ExtraOrder> {

}
