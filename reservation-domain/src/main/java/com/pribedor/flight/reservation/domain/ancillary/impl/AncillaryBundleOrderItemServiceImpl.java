package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IAncillaryBundleOrderItemService;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrderItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 辅营套餐订单子项表 服务实现类
 * </p>
 *
 */
@Service
public class AncillaryBundleOrderItemServiceImpl extends ServiceImpl<AncillaryBundleOrderItemMapper, AncillaryBundleOrderItem> implements IAncillaryBundleOrderItemService {

}
