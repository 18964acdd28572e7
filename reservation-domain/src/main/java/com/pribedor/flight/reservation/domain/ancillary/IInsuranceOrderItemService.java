package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;

/**
 * 保险订单子项服务接口
 */
public interface IInsuranceOrderItemService extends IService<InsuranceOrderItem> {

}
