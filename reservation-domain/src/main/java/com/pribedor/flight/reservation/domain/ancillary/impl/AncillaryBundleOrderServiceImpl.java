package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.IAncillaryBundleOrderService;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 辅营套餐订单表 服务实现类
 * </p>
 *
 */
@Service
public class AncillaryBundleOrderServiceImpl extends ServiceImpl<AncillaryBundleOrderMapper, AncillaryBundleOrder> implements IAncillaryBundleOrderService {

}
